package org.galdemex.mesh.web

/**
 * Normalises untrusted strings before they are displayed: strips control
 * characters, invisible and bidi control characters, and bounds the length.
 */
object SafeText {

    /**
     * Map arbitrary input to text that is safe to draw into a TextView: no C0
     * control characters (tab and newline survive), no zero-width or bidi
     * control characters, at most [max] characters.
     */
    fun clean(s: String, max: Int): String {
        val sb = StringBuilder(s.length)
        for (c in s) {
            // Iterates UTF-16 code units; surrogate pairs pass through unchanged.
            val code = c.code
            when {
                // Newline and tab are kept before the range check that drops the other C0
                // characters, including CR.
                c == '\n' || c == '\t' -> sb.append(c)
                code < 0x20 -> { } // C0 control, including ESC
                // zero-width characters and directional marks
                code in 0x200B..0x200F -> { }
                // bidi embeddings and overrides
                code in 0x202A..0x202E -> { }
                // bidi isolates
                code in 0x2066..0x2069 -> { }
                // zero-width no-break space / byte-order mark
                code == 0xFEFF -> { }
                else -> sb.append(c)
            }
        }
        // The limit counts UTF-16 units after filtering, so dropped characters do not use up the
        // budget.
        return if (sb.length <= max) sb.toString() else sb.substring(0, max)
    }

    /** Turn line breaks into spaces too — for single-line fields like a handle or a title. */
    fun oneLine(s: String, max: Int): String =
        clean(s.replace('\n', ' ').replace('\r', ' '), max)
}
