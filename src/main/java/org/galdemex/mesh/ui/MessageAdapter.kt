/*
 * Renders a chat's messages as bubbles in a RecyclerView, choosing text or voice-note content,
 * sender line, alignment, colours and a time or delivery stamp for each row. The adapter also owns
 * voice playback: one shared MediaPlayer, the id of the message it is playing, and a main-thread
 * tick that repaints only that row. togglePlay starts or stops a note, stopPlayback tears
 * everything down and redraws the row that was playing, and onBindViewHolder reads playingId and
 * the player position to build the label. Callers replace the rows through submit and hear about
 * long-presses through onLongPress.
 */
package org.galdemex.mesh.ui

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.galdemex.mesh.R
import org.galdemex.mesh.data.ChatMessage

/** One adapter does both kinds of message: text bubbles and voice-note bubbles. */
class MessageAdapter : RecyclerView.Adapter<MessageAdapter.VH>() {

    /**
     * The adapter's own copy of the rows, replaced wholesale by submit; binding indexes it by
     * position, while playback finds rows in it by message id.
     */
    private val items = mutableListOf<ChatMessage>()
    /**
     * One formatter shared by every bind, giving a 24-hour hour:minute stamp.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    // Voice playback lives here so only one note plays at a time, anywhere in the chat.
    private var player: MediaPlayer? = null
    /**
     * 0 means nothing is playing; each bind compares its message id against this value to decide
     * whether to show elapsed time.
     */
    private var playingId = 0L
    private val main = Handler(Looper.getMainLooper())
    /** Repaints just the playing bubble to tick the elapsed time. */
    private val progressTick = object : Runnable {
        // Reposts itself every 300 ms only while the player reports playing, so the loop ends by
        // itself once playback stops; stopPlayback also removes any pending post.
        override fun run() {
            if (player?.isPlaying == true) {
                refreshPlaying()
                main.postDelayed(this, 300)
            }
        }
    }

    /** Fired on long-press of a message bubble. */
    var onLongPress: ((ChatMessage) -> Unit)? = null

    /**
     * Redraws every row; a note that is playing keeps going, and the next tick finds its row again
     * by id even if its position changed.
     */
    fun submit(list: List<ChatMessage>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val bubble: LinearLayout = v.findViewById(R.id.bubble)
        val sender: TextView = v.findViewById(R.id.sender)
        val body: TextView = v.findViewById(R.id.body)
        val meta: TextView = v.findViewById(R.id.meta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

    override fun getItemCount() = items.size

    /**
     * A positive duration alone is enough, so a note whose file is gone still shows as a voice
     * bubble, and tapping it reports the missing file.
     */
    private fun isVoice(m: ChatMessage) = m.voicePath != null || m.voiceSecs > 0

    override fun onBindViewHolder(h: VH, position: Int) {
        val m = items[position]
        val ctx = h.itemView.context
        // Listeners are reset on every bind because holders are recycled; each closure captures
        // this bind's message.
        h.bubble.setOnLongClickListener { onLongPress?.invoke(m); true }

        if (isVoice(m)) {
            h.body.text = if (m.id == playingId) {
                // Reading the position is wrapped because MediaPlayer can throw in some states, in
                // which case 0 is shown; integer division truncates, e.g. 4700 ms shows as 0:04.
                val pos = runCatching { (player?.currentPosition ?: 0) / 1000 }.getOrDefault(0)
                ctx.getString(R.string.voice_playing, fmtSecs(pos), fmtSecs(m.voiceSecs))
            } else ctx.getString(R.string.voice_play, fmtSecs(m.voiceSecs))
            h.bubble.setOnClickListener { togglePlay(m, ctx) }
        } else {
            h.body.text = m.text
            // Clearing both the listener and clickability stops a recycled holder that last showed
            // a voice note from still toggling playback.
            h.bubble.setOnClickListener(null)
            h.bubble.isClickable = false
        }

        val time = timeFmt.format(Date(m.timestamp))
        // A relayed message shows how many hops it travelled.
        val hopsPart = if (!m.mine && m.hops > 0)
            // The hop count selects the plural form and is also the first format argument, with
            // hops times 30 as the second, e.g. 3 hops give 3 and 90.
            ctx.resources.getQuantityString(R.plurals.hops_stamp, m.hops, m.hops, m.hops * 30)
        else ""
        // Sent or delivered status appears only on own direct messages; own broadcasts fall to the
        // else branch, where hopsPart is always empty for own messages.
        h.meta.text = if (m.mine && m.direct)
            if (m.delivered) ctx.getString(R.string.meta_delivered, time)
            else ctx.getString(R.string.meta_sent, time)
        else
            time + hopsPart

        // Gravity and colours are set in both branches so a recycled holder never keeps the other
        // side's look; the params are reassigned afterwards so the changed gravity is applied.
        val lp = h.bubble.layoutParams as LinearLayout.LayoutParams
        if (m.mine) {
            lp.gravity = Gravity.END
            h.bubble.setBackgroundResource(R.drawable.bubble_out)
            h.body.setTextColor(ContextCompat.getColor(ctx, R.color.ink))
            h.meta.setTextColor(ContextCompat.getColor(ctx, R.color.amber_dark))
            // Own direct messages show the sender line; own broadcasts hide it.
            if (m.direct) {
                h.sender.visibility = View.VISIBLE
                h.sender.text = m.senderName
                h.sender.setTextColor(ContextCompat.getColor(ctx, R.color.amber_dark))
            } else {
                h.sender.visibility = View.GONE
            }
        } else {
            lp.gravity = Gravity.START
            h.bubble.setBackgroundResource(R.drawable.bubble_in)
            h.body.setTextColor(ContextCompat.getColor(ctx, R.color.txt))
            h.meta.setTextColor(ContextCompat.getColor(ctx, R.color.dim))
            h.sender.visibility = View.VISIBLE
            h.sender.text = m.senderName
            h.sender.setTextColor(ContextCompat.getColor(ctx, R.color.amber))
        }
        h.bubble.layoutParams = lp
    }

    /**
     * E.g. 75 becomes "1:15"; Locale.US keeps the digits ASCII whatever the device locale.
     */
    private fun fmtSecs(s: Int) = "%d:%02d".format(Locale.US, s / 60, s % 60)

    // ---- voice playback ------------------------------------------------------------

    /** Tap a voice bubble to play it; tap again to stop. Only one plays at a time. */
    private fun togglePlay(m: ChatMessage, ctx: Context) {
        // A tap on the playing bubble only stops it; a tap on any other note first stops whatever
        // is playing.
        if (m.id == playingId) { stopPlayback(); return }
        stopPlayback()
        val path = m.voicePath
        if (path == null || !File(path).exists()) {
            Toast.makeText(ctx, R.string.voice_missing, Toast.LENGTH_SHORT).show(); return
        }
        // Declared outside the try so the catch can release a player that was created but failed
        // during setup.
        var mp: MediaPlayer? = null
        try {
            mp = MediaPlayer()
            mp.setDataSource(path)
            mp.setOnCompletionListener { stopPlayback() }
            // prepare is synchronous and runs on the main thread; player and playingId are
            // recorded only after start returns.
            mp.prepare(); mp.start()
            player = mp; playingId = m.id
            refreshPlaying()
            main.post(progressTick)
        } catch (e: Exception) {
            // the player could not be set up — release whatever was created
            runCatching { mp?.release() }
            Toast.makeText(ctx, R.string.voice_play_error, Toast.LENGTH_SHORT).show()
            // Resets shared state and cancels the tick after a failed start.
            stopPlayback()
        }
    }

    fun stopPlayback() {
        // Public, so code outside the adapter can also end playback.
        main.removeCallbacks(progressTick)
        // stop and release are guarded separately so a throwing stop still lets release run.
        player?.let { runCatching { it.stop() }; runCatching { it.release() } }
        player = null
        // playingId is cleared before notifying, so the rebind shows the idle label; if the
        // message is no longer listed, nothing is redrawn.
        val wasId = playingId; playingId = 0L
        if (wasId != 0L) items.indexOfFirst { it.id == wasId }.takeIf { it >= 0 }
            ?.let { notifyItemChanged(it) }
    }

    private fun refreshPlaying() {
        // notifyItemChanged reruns onBindViewHolder for that row, which reads the current
        // position; it does nothing when the playing id is not in items.
        items.indexOfFirst { it.id == playingId }.takeIf { it >= 0 }?.let { notifyItemChanged(it) }
    }
}
