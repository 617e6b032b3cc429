package org.galdemex.mesh

import android.os.Looper
import android.view.MotionEvent
import java.time.Duration
import android.widget.TextView
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.ui.MeshView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** El mapa de la malla: cada vecino en línea es un nodo que se puede tocar. */
@RunWith(RobolectricTestRunner::class)
class MeshMapActivityTest {
    @Test fun onlinePeersBecomeNodesAndATapOpensADirectMessage() {
        // MeshView se redibuja en cada cuadro mientras está en pantalla: los cuadros van a mano.
        ShadowChoreographer.setPaused(true)
        val service = Radio.startMesh()
        val a = Robolectric.buildActivity(MeshMapActivity::class.java).setup().get()
        val caption = a.findViewById<TextView>(R.id.meshCaption)
        assertEquals(a.getString(R.string.mesh_empty), caption.text.toString())

        val other = Identity.fromSeed(ByteArray(32) { 3 })
        Radio.hear(Radio.linkTo("AA:00:00:00:00:01"), Radio.announce(other, "Maritza"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // un cuadro: la vista pinta y se entregan los avisos
        assertEquals(a.resources.getQuantityString(R.plurals.mesh_count, 1, 1) + "\n" + a.getString(R.string.mesh_tap_hint),
            caption.text.toString())

        // El único nodo queda arriba del anillo: 0.6 del radio sobre el centro.
        val mesh = Radio.laidOut(a.findViewById<MeshView>(R.id.mesh), 600, 600)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            mesh.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 300f, 120f, 0))
        }
        val title = ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
        assertEquals(a.getString(R.string.dm_title, "Maritza"), title.text.toString())
        service.destroy()
    }
}
