/*
 * Moves a real file over a loopback socket, with Robolectric's Wi-Fi Direct shadow standing in for
 * the P2P group. The activity receives: pressing Receive shows the ready status, then connection
 * info marks its channel as group owner at 127.0.0.1. A second WifiTurbo in the same JVM sends: it
 * queues a file, joins as a non-owner, and a connection-changed broadcast lets both sides act on
 * the group. The transfer runs on background threads, so completion is detected by polling the
 * activity's status text while idling the main looper. Received files land under "recibidos" in
 * the app's external files directory.
 */
package org.galdemex.mesh

import android.Manifest
import android.content.Intent
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.Socket
import org.galdemex.mesh.wifi.TransferProtocol
import org.galdemex.mesh.wifi.WifiTurbo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

/** La sombra de Wi-Fi Directo no trae discoverPeers: aquí la búsqueda arranca sin más. */
@Implements(WifiP2pManager::class)
class ShadowP2pWithDiscovery : ShadowWifiP2pManager() {
    /**
     * This shadow method answers discoverPeers by calling onSuccess at once. That lets the
     * activity's search step continue.
     */
    @Implementation
    protected fun discoverPeers(c: WifiP2pManager.Channel, l: WifiP2pManager.ActionListener?) { l?.onSuccess() }
}

/** Un archivo de verdad por 127.0.0.1: la sombra de Wi-Fi Directo hace de grupo P2P. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowP2pWithDiscovery::class])
class TransferActivityTest {
    /**
     * Both sides report this address as the group owner, so the sender's socket reaches the
     * activity's listener in the same process.
     */
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val p2p get() = Radio.app.getSystemService(WifiP2pManager::class.java)
    private lateinit var a: TransferActivity

    @Before fun setUp() {
        // Only the Wi-Fi permissions are granted, because Bluetooth plays no part in these tests.
        shadowOf(Radio.app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION)
        a = Robolectric.buildActivity(TransferActivity::class.java).setup().get()
    }

    private fun status() = a.findViewById<TextView>(R.id.status).text.toString()

    /** Pulsa "Recibir": el grupo se forma con este teléfono como dueño. */
    private fun receive() {
        a.findViewById<View>(R.id.btnReceiveFile).performClick(); Radio.idle()
        assertEquals(a.getString(R.string.turbo_ready), status())
        // The channel is read from the activity's "turbo" field, so the owner info is attached to
        // the same channel the activity registered.
        joinGroup(Radio.field(Radio.field<Any>(a, "turbo"), "channel"), owner = true)
    }

    /**
     * The shadow keeps connection info per channel, so each side's role is set on its own channel.
     * Both channels point at loopback.
     */
    private fun joinGroup(channel: WifiP2pManager.Channel, owner: Boolean) =
        shadowOf(p2p).setConnectionInfo(channel, WifiP2pInfo().apply { groupFormed = true; isGroupOwner = owner; groupOwnerAddress = loopback })

    /**
     * The broadcast is what makes each registered WifiTurbo read the connection info that was just
     * set.
     */
    private fun connectionChanged() =
        Radio.app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).setPackage(Radio.app.packageName))

    /** Otro teléfono envía [bytes] como [name] con su propio WifiTurbo. */
    private fun sendFromOtherPhone(name: String, bytes: ByteArray, size: Long = bytes.size.toLong()) {
        // The sender's callbacks are ignored. Only the receiving activity's status is observed.
        val sender = WifiTurbo(Radio.app, object : WifiTurbo.Events {
            override fun onPeers(devices: List<WifiP2pDevice>) {}
            override fun onStatus(msg: String) {}
            override fun onProgress(done: Long, total: Long) {}
            override fun onDone(incoming: Boolean, name: String, path: String?) {}
            override fun onError(msg: String) {}
        })
        sender.register()
        // The stream factory opens a new ByteArrayInputStream for the bytes. The declared size
        // defaults to the real length but can be replaced, as with UNKNOWN_SIZE below.
        sender.startSend(WifiTurbo.OutgoingFile(name, size) { ByteArrayInputStream(bytes) })
        // The send is queued before the group forms. The connection info and the broadcast then
        // let it connect.
        joinGroup(Radio.field(sender, "channel"), owner = false)
        connectionChanged()
        // The test waits on the receiver's status so the file is fully saved before the sender
        // unregisters.
        awaitStatus(a.getString(R.string.done_received, name))
        sender.unregister()
    }

    /**
     * Each poll first idles the main looper so that UI updates posted from worker threads are
     * applied. Radio.waitFor gives up after 200 tries of 10 ms.
     */
    private fun awaitStatus(want: String) = Radio.waitFor { Radio.idle(); status().takeIf { it == want } }

    @Test fun receivesAFileAndOpensIt() {
        receive()
        // 150,000 bytes take many socket reads, and the repeating mod-251 pattern makes a shifted
        // or lost chunk fail the byte comparison.
        val bytes = ByteArray(150_000) { (it % 251).toByte() }
        sendFromOtherPhone("foto.jpg", bytes)

        val saved = File(Radio.app.getExternalFilesDir(null), "recibidos/foto.jpg")
        assertArrayEquals(bytes, saved.readBytes())
        val size = Formatter.formatShortFileSize(a, bytes.size.toLong())
        // With a declared size, the progress line reads done of total, and at the end both numbers
        // are the full formatted size.
        assertEquals(a.getString(R.string.progress_of, size, size), a.findViewById<TextView>(R.id.progressText).text.toString())

        a.findViewById<View>(R.id.btnOpen).performClick()
        // Open goes through a chooser. The ACTION_VIEW intent is the chooser's EXTRA_INTENT, and
        // it uses a content URI under MainActivity.FILES_AUTHORITY, not a file path.
        val view = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://${MainActivity.FILES_AUTHORITY}/recibidos/foto.jpg", view.data.toString())
    }

    @Test fun keepsExistingFilesAndRefusesForeignStreams() {
        val dir = File(Radio.app.getExternalFilesDir(null), "recibidos").apply { mkdirs() }
        File(dir, "nota.txt").writeText("la de antes")
        receive()
        // Sin tamaño declarado se lee hasta el cierre y solo se muestra lo recibido.
        sendFromOtherPhone("nota.txt", "la nueva".toByteArray(), TransferProtocol.UNKNOWN_SIZE)
        assertEquals("la de antes", File(dir, "nota.txt").readText())
        // A name clash keeps the old file and saves the new one as "nota (1).txt".
        assertEquals("la nueva", File(dir, "nota (1).txt").readText())
        // Without a declared size, only the received count is shown: 8 bytes for "la nueva", not a
        // done-of-total pair.
        assertEquals(Formatter.formatShortFileSize(a, 8), a.findViewById<TextView>(R.id.progressText).text.toString())

        // Algo que no empieza con el número mágico no se guarda.
        a.findViewById<View>(R.id.btnReset).performClick()
        // After reset, Receive forms a fresh group with this phone as owner again.
        receive()
        connectionChanged(); Radio.idle()
        // This connects raw to TransferProtocol.PORT, retrying until the listener is up.
        val s = Radio.waitFor { runCatching { Socket(loopback, TransferProtocol.PORT) }.getOrNull() }
        s.use { it.getOutputStream().write(ByteArray(16)) }
        awaitStatus(a.getString(R.string.turbo_bad_file))
        // Only the two earlier files are present, so the refused stream left nothing behind.
        assertEquals(2, dir.list()!!.size)
    }
}
