package org.galdemex.mesh.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * BLE graph of phones around YOU, with ambient packet motion.
 *
 * Overview mode (no callbacks): the ring is a proxy of the BLE link
 * layer (a hop = a radio link) and "you" relays between whoever is in range.
 *
 * Interactive mode (onPeerTap set): NODES ARE THE USERS — the ring shows who
 * you can talk to via direct messages. Tapping a node reports its index via
 * [onPeerTap].
 *
 * A segment glows amber↔dim whenever a packet is in flight along it; packets
 * propagate outward in expanding rings ("water waves") and fade as they reach a
 * node.
 */
class MeshView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null
) : View(ctx, attrs) {

    /** Interactive mode: called with the peer index when the user taps a node.
     *  (null = decorative overview.) */
    var onPeerTap: ((Int) -> Unit)? = null

    private var peerNames: List<String> = emptyList()
    private var youName: String = "tú"
    private val pulses = ArrayList<Long>()   // uptime of each live packet's "birth"

    // amber accent in TWO tones: bright = real link activity, soft = available link.
    private val amber = Color.parseColor("#FFB84D")
    private val amberD = Color.parseColor("#8A5C14")
    private val nodeBg = Color.parseColor("#132029")
    private val nodeLit = Color.parseColor("#123244")
    private val dim = Color.parseColor("#5F7183")

    private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val pGlow = Paint(Paint.ANTI_ALIAS_FLAG)

    private val PULSE_MS = 1700L   // a packet's full outward travel time

    fun setPeers(names: List<String>, you: String) {
        peerNames = names
        youName = you
        invalidate()
    }

    /** A packet travels from you toward an edge (links lit + packet). */
    fun pulse() {
        pulses += SystemClock.uptimeMillis()
        if (pulses.size > 6) pulses.removeAt(0)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (onPeerTap == null) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Claim the gesture only if it starts on a node; otherwise let
                // the parent take over.
                return peerAt(event.x, event.y) >= 0
            }
            MotionEvent.ACTION_UP -> {
                val i = peerAt(event.x, event.y)
                if (i >= 0) {
                    performClick()
                    onPeerTap?.invoke(i)
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /** Peer index whose node glyph contains (x, y), or -1. Mirrors onDraw geometry. */
    private fun peerAt(x: Float, y: Float): Int {
        val cx = width / 2f
        val cy = height / 2f
        val r = min(width, height) / 2f * 0.6f
        val n = peerNames.size
        val hitR = dp(30f)   // generous: a hex glyph plus a thumb's worth of slop
        for (i in 0 until n) {
            val angle = -PI / 2 + 2 * PI * i / n.coerceAtLeast(1)
            val px = cx + cos(angle).toFloat() * r
            val py = cy + sin(angle).toFloat() * r
            if (abs(x - px) <= hitR && abs(y - py) <= hitR + dp(8f)) return i
        }
        return -1
    }

    // repaint loop (only lives while attached to the window)
    private val frame = object : Runnable {
        override fun run() { invalidate(); postOnAnimation(this) }
    }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); postOnAnimation(frame) }
    override fun onDetachedFromWindow() { removeCallbacks(frame); super.onDetachedFromWindow() }

    private fun dp(v: Float) = v * resources.displayMetrics.density
    private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity

    private fun hex(cx: Float, cy: Float, r: Float): Path {
        val p = Path()
        for (i in 0 until 6) {
            val a = Math.PI / 3 * i + Math.PI / 6
            val x = cx + r * cos(a).toFloat()
            val y = cy + r * sin(a).toFloat()
            if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        p.close()
        return p
    }

    private fun blend(a: Int, b: Int, t: Float): Int {
        val k = t.coerceIn(0f, 1f)
        fun mix(x: Int, y: Int) = (x + (y - x) * k).toInt()
        return Color.rgb(
            mix(Color.red(a), Color.red(b)),
            mix(Color.green(a), Color.green(b)),
            mix(Color.blue(a), Color.blue(b))
        )
    }

    private fun withA(c: Int, alpha: Int) =
        Color.argb(alpha.coerceIn(0, 255), Color.red(c), Color.green(c), Color.blue(c))

    override fun onDraw(c: Canvas) {
        val now = SystemClock.uptimeMillis()
        pulses.removeAll { now - it > PULSE_MS }

        val cx = width / 2f
        val cy = height / 2f
        val r = min(width, height) / 2f * 0.6f
        val breathe = 0.5f + 0.5f * sin(now / 900.0).toFloat()
        val n = peerNames.size

        // packets' outward rings define how "lit" the ring of links is right now
        fun ringLit(): Float {
            var lit = 0f
            for (birth in pulses) {
                val f = (now - birth) / PULSE_MS.toFloat()
                val d = f * r * 1.15f - r
                val wave = exp(-(d * d) / (2 * dp(34f) * dp(34f)))
                lit = max(lit, wave * (1f - f))
            }
            return lit
        }
        val lit = ringLit()

        // node positions, evenly spaced on the ring starting at the top
        val nodes = ArrayList<Pair<Float, Float>>(n)
        for (i in 0 until n) {
            val a = -PI / 2 + 2 * PI * i / n.coerceAtLeast(1)
            nodes += (cx + cos(a).toFloat() * r) to (cy + sin(a).toFloat() * r)
        }

        // --- edges ---
        for ((nx, ny) in nodes) {
            // base: this phone CAN relay for them (subtle); lit by packets (bright)
            pStroke.color = if (lit > 0.03f) blend(withA(amberD, 90), amber, lit)
                            else withA(dim, 45)
            pStroke.strokeWidth = dp(1.3f)
            c.drawLine(cx, cy, nx, ny, pStroke)
        }

        // --- traveling wave rings (visible even between nodes) ---
        for (birth in pulses) {
            val f = (now - birth) / PULSE_MS.toFloat()
            pStroke.color = withA(amber, (150 * (1f - f)).toInt())
            pStroke.strokeWidth = dp(2f)
            c.drawCircle(cx, cy, r * f * 1.15f, pStroke)
        }

        // --- nodes (hexagons; brightness follows link activity) ---
        for ((i, pos) in nodes.withIndex()) {
            val (nx, ny) = pos
            pFill.color = if (lit > 0.03f) blend(nodeBg, nodeLit, lit) else nodeBg
            c.drawPath(hex(nx, ny, dp(14f)), pFill)
            pStroke.color = if (lit > 0.03f) blend(withA(amberD, 200), amber, lit)
                            else withA(amberD, 160)
            pStroke.strokeWidth = dp(1.6f)
            c.drawPath(hex(nx, ny, dp(14f)), pStroke)
            pText.color = dim
            pText.textSize = sp(12.5f)
            c.drawText(shorten(peerNames[i]), nx, ny + dp(32f), pText)
        }

        // --- you (always brightest) ---
        val glowR = dp(52f) * (0.85f + 0.15f * breathe)
        pGlow.shader = RadialGradient(
            cx, cy, glowR,
            withA(amber, (70 + 40 * breathe).toInt()), withA(amber, 0),
            Shader.TileMode.CLAMP
        )
        c.drawCircle(cx, cy, glowR, pGlow)
        pFill.color = amber
        c.drawPath(hex(cx, cy, dp(22f)), pFill)
        pText.color = amber
        pText.textSize = sp(14f)
        c.drawText(youName, cx, cy + dp(46f), pText)
    }

    private fun shorten(s: String) = if (s.length > 11) s.take(10) + "…" else s
}
