/*
 * Checks the layouts with Robolectric. Every binding class must inflate under the app theme, and
 * on a 360dp screen each of the chat action buttons must fit its label on one line.
 */
package org.galdemex.mesh

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import org.galdemex.mesh.databinding.ActivityMainBinding
import org.galdemex.mesh.databinding.ActivityMeshBinding
import org.galdemex.mesh.databinding.ActivityTransferBinding
import org.galdemex.mesh.databinding.ActivityWebBinding
import org.galdemex.mesh.databinding.ItemMessageBinding
import org.galdemex.mesh.databinding.ItemSiteBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    /** Cada binding busca sus vistas por id y tipo: una que falte o no encaje lanza. */
    @Test fun everyLayoutInflatesThroughItsBinding() {
        // A themed wrapper of the application context stands in for an activity, since no activity
        // is launched.
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Galdemex)
        val inf = LayoutInflater.from(ctx)
        assertNotNull(ActivityMainBinding.inflate(inf).statusPill)
        assertNotNull(ActivityMeshBinding.inflate(inf).mesh)
        assertNotNull(ActivityWebBinding.inflate(inf).editCategory)
        assertNotNull(ActivityTransferBinding.inflate(inf).progress)
        assertNotNull(ItemMessageBinding.inflate(inf).bubble)
        assertNotNull(ItemSiteBinding.inflate(inf).siteTitle)
    }

    /** En un teléfono de 360dp las etiquetas de la fila del chat no se parten a media palabra. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h720dp-xhdpi")
    @Test fun chatActionLabelsStayWholeAt360dp() {
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Galdemex)
        val b = ActivityMainBinding.inflate(LayoutInflater.from(ctx))
        // The chat area is made visible and the permission panel gone, as refreshStatus does while
        // the mesh runs; a gone button is never laid out and would report 0 lines.
        b.permPanel.visibility = View.GONE; b.chatArea.visibility = View.VISIBLE
        // 720 by 1440 pixels at xhdpi, a factor of 2, is the 360 by 720 dp screen named in the
        // qualifiers.
        Radio.laidOut(b.root, 720, 1440)
        // The label text doubles as the failure message, naming the button that wrapped.
        for (btn in listOf(b.btnPeers, b.btnMe, b.btnWeb, b.btnFiles, b.btnShare)) assertEquals(btn.text.toString(), 1, btn.lineCount)
    }
}
