/*
 * Turns a small line-based markup into a SpannableStringBuilder: each line may start with a
 * heading or bullet marker, and inline text may hold bold runs and site links. render splits the
 * body into lines, strips at most one prefix per line, and hands the rest to appendInline, which
 * scans for the earliest link or bold match and appends plain text, labels and spans in order. A
 * link becomes a ClickableSpan that only calls the caller's callback with its target.
 * extractLocalLinks uses the same link pattern but returns the pairs without rendering.
 */
package org.galdemex.mesh.web

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View

/**
 * Renders simple page markup (headings, bullets, bold text and local site links)
 * into styled Android text, without ever letting it reach a WebView.
 *
 * Links are never followed by themselves: tapping one only hands its target to
 * the caller.
 */
object SafeMarkup {
    /** Local link syntax: `[label](site:<target>)`. */
    private val LINK = Regex("""\[([^\]]+)]\(site:([^)]+)\)""")
    /**
     * Matches text between double asterisks that contains no asterisk, so "**a*b**" is not made
     * bold.
     */
    private val BOLD = Regex("""\*\*([^*]+)\*\*""")

    /** The (label, target) pairs of all local links, in document order. */
    fun extractLocalLinks(body: String): List<Pair<String, String>> =
        LINK.findAll(body).map { it.groupValues[1] to it.groupValues[2] }.toList()

    /**
     * Render [body] to styled text. [onLink] is invoked with the link target when
     * the user taps a local link.
     */
    fun render(body: String, linkColor: Int, onLink: (String) -> Unit): CharSequence {
        val out = SpannableStringBuilder()
        // Converts CRLF and lone CR to LF so every line ending splits the same way.
        val lines = body.replace("\r\n", "\n").replace("\r", "\n").split("\n")
        lines.forEachIndexed { i, raw ->
            var line = raw
            var bullet = false
            var heading = 0
            // At most one prefix is removed, so "# - x" becomes a heading whose text begins with
            // "- ".
            when {
                line.startsWith("## ") -> { heading = 2; line = line.substring(3) }
                line.startsWith("# ") -> { heading = 1; line = line.substring(2) }
                line.startsWith("- ") || line.startsWith("* ") -> {
                    bullet = true; line = line.substring(2)
                }
            }
            // start is taken before the bullet glyph, so the range covers the whole rendered line.
            val start = out.length
            if (bullet) out.append("•  ")
            appendInline(out, line, linkColor, onLink)
            val end = out.length
            // Heading styles span the line's full output, layered over any bold or link spans
            // inside it.
            when (heading) {
                1 -> {
                    out.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.setSpan(RelativeSizeSpan(1.4f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                2 -> {
                    out.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    out.setSpan(RelativeSizeSpan(1.18f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // A newline goes only between lines, so there is no trailing newline, and empty lines
            // still yield empty output lines.
            if (i < lines.size - 1) out.append("\n")
        }
        return out
    }

    private fun appendInline(
        sb: SpannableStringBuilder,
        text: String,
        linkColor: Int,
        onLink: (String) -> Unit,
    ) {
        // Each pass looks for the next link and the next bold from idx; whichever starts first is
        // handled, and text before it is appended plain. For "see **a** and [Home](site:home)",
        // bold at 4 is taken first (idx becomes 9), then the link at 14, then idx reaches the end
        // and the loop breaks.
        var idx = 0
        while (idx <= text.length) {
            val lm = LINK.find(text, idx)
            val bm = BOLD.find(text, idx)
            val ls = lm?.range?.first ?: Int.MAX_VALUE
            val bs = bm?.range?.first ?: Int.MAX_VALUE
            if (ls == Int.MAX_VALUE && bs == Int.MAX_VALUE) {
                if (idx < text.length) sb.append(text.substring(idx))
                break
            }
            if (ls <= bs) {
                // A label is appended as-is, so bold markers inside a link label stay visible.
                val m = lm!!
                if (m.range.first > idx) sb.append(text.substring(idx, m.range.first))
                val label = m.groupValues[1]
                val target = m.groupValues[2]
                val s = sb.length
                sb.append(label)
                val e = sb.length
                // Android delivers taps to a ClickableSpan only if the TextView has a movement
                // method such as LinkMovementMethod.
                sb.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = onLink(target)
                }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sb.setSpan(ForegroundColorSpan(linkColor), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // Continues scanning right after the closing parenthesis.
                idx = m.range.last + 1
            } else {
                val m = bm!!
                if (m.range.first > idx) sb.append(text.substring(idx, m.range.first))
                val s = sb.length
                sb.append(m.groupValues[1])
                val e = sb.length
                sb.setSpan(StyleSpan(Typeface.BOLD), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                idx = m.range.last + 1
            }
        }
    }
}
