/*
 * Runs WebActivity under Robolectric with one neighbour's page already ingested, and drives the
 * create, view, edit and delete screens by clicking views and reading toasts. Pages published
 * through the UI or SiteRepository.publish appear in the list beside the neighbour's, and the
 * viewer renders a small markup with site: links. Editing or deleting changes the record held in
 * SiteRepository. Each click idles the main looper so posted work and toasts have landed before
 * the assertions read them.
 */
package org.galdemex.mesh.web

import android.app.Dialog
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.galdemex.mesh.R
import org.galdemex.mesh.Radio
import org.galdemex.mesh.WebActivity
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.data.AppProtocol
import org.galdemex.mesh.data.ChatRepository
import org.galdemex.mesh.protocol.Packet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** La web del barrio: publicar, ver con sus enlaces, editar y borrar una página. */
@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private val plumber = Identity.fromSeed(ByteArray(32) { 7 })
    /**
     * The key is the signing key in hex, a colon, then the site id, the same form the site: links
     * below use.
     */
    private val plumberKey = AppProtocol.toHex(plumber.signPublicKey) + ":plomo"
    private lateinit var a: WebActivity

    @Before fun setUp() {
        Radio.freshRepositories()
        val me = Identity.loadOrCreate(Radio.app)
        ChatRepository.init(Radio.app, me); SiteRepository.init(Radio.app, me)
        // Una página de un vecino que ya llegó por la malla.
        val rec = SiteCodec.encodeRecord(plumber, "plomo", 1, 0, 3, System.currentTimeMillis() - 60_000, "Plomería", "Maritza", "Arreglo fugas")
        SiteRepository.ingest(Packet.create(plumber, Packet.TYPE_SITE, rec))
        a = Robolectric.buildActivity(WebActivity::class.java).setup().get()
    }

    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun click(id: Int) { v<View>(id).performClick(); Radio.idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun openRow(i: Int) {
        // Lays the list out at 1080×1920 first so the row's view holder exists to click.
        Radio.laidOut(v<RecyclerView>(R.id.list), 1080, 1920).findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    @Test fun publishAndViewAPageWithItsLinks() {
        click(R.id.btnCreate)
        // Publishing with an empty title is refused with the need_title toast.
        click(R.id.btnPublish)
        assertEquals(a.getString(R.string.need_title), toast())

        v<EditText>(R.id.editTitle).setText("Agua")
        // The body has a heading, a bullet with bold text and two links, one to the neighbour's
        // page and one to a key that no page has.
        v<EditText>(R.id.editBody).setText("# Aviso\n- **Mañana** sin bombeo\nVer [plomero](site:$plumberKey) o [otra](site:nadie:x)")
        click(R.id.btnPublish)
        assertEquals(a.getString(R.string.page_published), toast())
        assertEquals(View.VISIBLE, v<View>(R.id.listState).visibility)
        assertEquals(2, v<RecyclerView>(R.id.list).adapter!!.itemCount)

        openRow(0)
        assertEquals("Agua", v<TextView>(R.id.viewTitle).text.toString())
        val body = v<TextView>(R.id.viewBody)
        // Rendering drops the heading mark and the bold stars, turns the dash into a bullet and
        // keeps only the link labels.
        assertEquals("Aviso\n•  Mañana sin bombeo\nVer plomero o otra", body.text.toString())
        assertEquals(View.VISIBLE, v<View>(R.id.mineActions).visibility)
        val links = (body.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }
        // Spans are in text order. Span 1 is the unknown key, which toasts page_not_arrived, and
        // span 0 opens the neighbour's page, where the owner actions are hidden.
        links[1].onClick(body)
        assertEquals(a.getString(R.string.page_not_arrived), toast())
        links[0].onClick(body)
        assertEquals("Plomería", v<TextView>(R.id.viewTitle).text.toString())
        assertEquals(View.GONE, v<View>(R.id.mineActions).visibility)
    }

    @Test fun editMakesANewVersionAndDeleteLeavesATombstone() {
        val key = SiteRepository.myHexId() + ":" + SiteRepository.publish("Vendo bici", 1, "26 pulgadas")!!
        Radio.idle()
        openRow(0)
        click(R.id.btnEdit)
        assertEquals("Vendo bici", v<EditText>(R.id.editTitle).text.toString())
        assertEquals(a.getString(R.string.btn_save_changes), v<TextView>(R.id.btnPublish).text.toString())
        v<EditText>(R.id.editTitle).setText("Vendo bici 26")
        click(R.id.btnPublish)
        assertEquals(a.getString(R.string.changes_saved), toast())
        // Saving the edit bumps the version from 1 to 2 under the same key.
        assertEquals(2, SiteRepository.get(key)!!.version)
        assertEquals("Vendo bici 26", SiteRepository.get(key)!!.title)

        openRow(0)
        click(R.id.btnDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick(); Radio.idle()
        assertEquals(a.getString(R.string.page_deleted), toast())
        // Deleting keeps a record flagged deleted instead of removing it, while the directory and
        // the list drop it.
        assertTrue(SiteRepository.get(key)!!.deleted)
        assertEquals(listOf(plumberKey), SiteRepository.directory().map { it.key })
        assertEquals(1, v<RecyclerView>(R.id.list).adapter!!.itemCount)
    }
}
