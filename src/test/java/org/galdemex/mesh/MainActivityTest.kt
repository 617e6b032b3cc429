/*
 * Drives MainActivity with Robolectric the way a user would, through clicks, long presses, dialog
 * items and typed text, then checks views, toasts and the packets sent over a link. Each test
 * starts from fresh repositories with Bluetooth on and launches the activity through setup. Where
 * needed, it presses Activar and delivers the started MeshService to a controller that tearDown
 * destroys. The second phone is the fixed identity other: its announces and public packets are fed
 * in with Radio.hear, and it decrypts the direct message sent to it.
 */
package org.galdemex.mesh

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.data.AppProtocol
import org.galdemex.mesh.data.ChatRepository
import org.galdemex.mesh.protocol.Packet
import org.galdemex.mesh.web.SiteRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** MainActivity como la usa una persona; otro teléfono habla por un enlace BLE. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A constant seed gives the same identity on every run.
     */
    private val other = Identity.fromSeed(ByteArray(32) { 3 })
    /**
     * Stays null until activate runs, so tearDown destroys only a service that was actually
     * started.
     */
    private var service: ServiceController<MeshService>? = null
    private lateinit var a: MainActivity

    @Before fun setUp() { Radio.freshRepositories(); Radio.bluetoothOn() }
    @After fun tearDown() { service?.destroy() }

    private fun launch(demo: Boolean = false) {
        val i = Intent(Radio.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DEMO, demo)
        // setup() takes the activity through create, start and resume, so the observer is
        // registered and the foreground flag is set.
        a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
    }
    private fun <T : View> v(id: Int): T = a.findViewById(id)
    private fun s(id: Int, vararg args: Any) = a.getString(id, *args)

    /** Pulsa "Activar" y Android arranca el servicio. */
    private fun activate() {
        v<View>(R.id.btnActivate).performClick()
        service = Radio.deliverStartedService()
    }

    private fun announce(name: String) = Radio.announce(other, name)

    /**
     * Laying the list out gives it a size; without one, findViewHolderForAdapterPosition returns
     * null.
     */
    private fun recycler(): RecyclerView = Radio.laidOut(v(R.id.recycler), 1080, 1920)

    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * An item view is built from the list adapter and clicked at that position; idling afterwards
     * runs any work the click posted.
     */
    private fun pickItem(d: AlertDialog, i: Int) { d.listView.performItemClick(d.listView.adapter.getView(i, null, d.listView), i, i.toLong()); Radio.idle() }
    /**
     * Collects the text of every TextView in the tree, depth first, joined with a bar.
     */
    private fun texts(v: View): String = (v as? TextView)?.text?.toString()
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).joinToString("|") { texts(g.getChildAt(it)) } } ?: ""
    /**
     * Returns the first EditText found depth first, or null when the tree has none.
     */
    private fun editText(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }
    private fun typeAndConfirm(d: Dialog, text: String) {
        editText(d.window!!.decorView)!!.setText(text)
        (d as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick(); Radio.idle()
    }

    @Test fun activationStartsTheMeshAndShowsTheChat() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        launch()
        v<View>(R.id.btnActivate).performClick()
        assertEquals(s(R.string.toast_bt_on), ShadowToast.getTextOfLatestToast())
        // With Bluetooth off, startMesh only asks to enable it, so no service start may be queued
        // yet.
        assertNull(shadowOf(Radio.app).nextStartedService)

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        activate()
        assertTrue(ChatRepository.running)
        assertEquals(View.VISIBLE, v<View>(R.id.chatArea).visibility)
        assertEquals(View.GONE, v<View>(R.id.permPanel).visibility)
    }

    @Test fun sentMessageShowsAndReachesTheMesh() {
        launch(); activate()
        val link = Radio.linkTo("AA:00:00:00:00:01")
        v<EditText>(R.id.input).setText("¿Alguien tiene agua?")
        v<View>(R.id.btnSend).performClick(); Radio.idle()

        assertEquals("", v<EditText>(R.id.input).text.toString())
        assertEquals(View.GONE, v<View>(R.id.emptyHint).visibility)
        // Position 0 is both first and last here, since the sent message is the only one.
        val body = recycler().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.body)
        assertEquals("¿Alguien tiene agua?", body.text.toString())
        val p = Radio.sent(link, Packet.TYPE_PUBLIC).single()
        assertEquals("¿Alguien tiene agua?", AppProtocol.parsePublic(p.payload))
    }

    @Test fun peersDialogSendsAnEncryptedDirectMessage() {
        launch(); activate()
        v<View>(R.id.btnPeers).performClick()
        // Before any peer is heard, the peers button shows the empty-state dialog.
        assertTrue(texts(dialog().window!!.decorView).contains(s(R.string.peers_none_msg)))

        val link = Radio.linkTo("AA:00:00:00:00:01")
        Radio.hear(link, announce("Maritza"))
        v<View>(R.id.btnPeers).performClick()
        pickItem(dialog(), 0)
        typeAndConfirm(ShadowDialog.getLatestDialog(), "Voy para allá")

        assertEquals(s(R.string.dm_sent, "Maritza"), ShadowToast.getTextOfLatestToast())
        val dm = AppProtocol.parseDirect(Radio.sent(link, Packet.TYPE_DIRECT).single().payload)!!
        // The message opens with the key that other shares with the sender's agreement public key,
        // which shows it was encrypted for that identity.
        val clear = Identity.decrypt(other.sharedKey(dm.senderAgreePub), dm.cipher)!!
        assertEquals("Voy para allá", String(clear))
    }

    @Test fun muteFromLongPressHidesThatSender() {
        launch(); activate()
        val link = Radio.linkTo("AA:00:00:00:00:01")
        Radio.hear(link, announce("Yoandry"))
        Radio.hear(link, Packet.create(other, Packet.TYPE_PUBLIC, AppProtocol.buildPublic("Vendo pan")))
        recycler().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.bubble).performLongClick()
        pickItem(dialog(), 0)

        assertEquals(s(R.string.muted_toast), ShadowToast.getTextOfLatestToast())
        // Muting also removes the sender's message already on screen, leaving the list empty.
        assertEquals(0, recycler().adapter!!.itemCount)
        assertTrue(ChatRepository.isMuted(ChatRepository.hex(other.shortId)))
    }

    @Test fun nicknameIsSavedAndAnnounced() {
        launch(); activate()
        val link = Radio.linkTo("AA:00:00:00:00:01")
        v<View>(R.id.btnMe).performClick()
        typeAndConfirm(ShadowDialog.getLatestDialog(), "Yaima")
        assertEquals(s(R.string.me_saved), ShadowToast.getTextOfLatestToast())

        // El anuncio periódico (cada 20 s) ya lleva el nombre nuevo.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        // The last announce sent on the link is the one checked, since earlier ones can carry the
        // old name.
        val ann = Radio.waitFor { Radio.sent(link, Packet.TYPE_ANNOUNCE).lastOrNull() }
        assertEquals("Yaima", AppProtocol.parseAnnounce(ann.payload)!!.name)
    }

    @Test fun statusPillShowsOffSearchingPeersAndLongRange() {
        launch()
        val pill = v<TextView>(R.id.statusPill)
        assertEquals(s(R.string.status_off), pill.text.toString())
        activate()
        assertEquals(s(R.string.status_searching), pill.text.toString())
        Radio.hear(Radio.linkTo("AA:00:00:00:00:01"), announce("Maritza"))
        assertEquals(a.resources.getQuantityString(R.plurals.status_peers, 1, 1), pill.text.toString())

        // Larga Distancia con el Wi-Fi apagado: primero se pide encenderlo.
        val wifi = Radio.app.getSystemService(WifiManager::class.java)
        @Suppress("DEPRECATION") wifi.setWifiEnabled(false)
        pill.performLongClick()
        // With Wi-Fi off, the long press only shows the dialog and starts nothing.
        assertTrue(texts(dialog().window!!.decorView).contains(s(R.string.wifi_on_title)))
        assertNull(shadowOf(Radio.app).nextStartedService)
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
        pill.performLongClick()
        // The pill text is read only after the pending service start has been delivered.
        Radio.deliverStartedService(service)
        assertEquals(a.resources.getQuantityString(R.plurals.status_peers, 1, 1) + s(R.string.longrange_suffix), pill.text.toString())
    }

    @Test fun pillOpensTheMeshMap() {
        launch()
        v<View>(R.id.statusPill).performClick()
        assertEquals(MeshMapActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun demoExtraFillsChatAndWeb() {
        launch(demo = true)
        // Demo seeding yields 7 chat messages and 4 directory sites, and all 7 messages reach the
        // list adapter.
        assertEquals(7, ChatRepository.snapshotMessages().size)
        assertEquals(7, recycler().adapter!!.itemCount)
        assertEquals(4, SiteRepository.directory().size)
    }
}
