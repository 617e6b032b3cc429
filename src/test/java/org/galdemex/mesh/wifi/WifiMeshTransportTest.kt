/*
 * Joins two MeshManager instances through WifiMeshTransport over loopback, with Robolectric's
 * Wi-Fi P2P shadow told that a group has formed. The tests check packet delivery, link teardown on
 * a bad frame length, takeover by a second connection and a repeated connect after a failed join.
 * transport() enables a transport, attaches it to its mesh and sets connection info on its
 * channel. joined() then broadcasts the connection-changed intent and waits until each side holds
 * exactly one link.
 */
package org.galdemex.mesh.wifi

import android.content.Intent
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.HandlerThread
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.galdemex.mesh.Radio
import org.galdemex.mesh.ble.MeshManager
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.protocol.Packet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

/** Cada petición de conexión queda anotada; ningún grupo se forma. */
@Implements(WifiP2pManager::class)
class ShadowP2pCountingConnects : ShadowWifiP2pManager() {
    @Implementation
    override fun connect(c: WifiP2pManager.Channel, config: WifiP2pConfig, l: WifiP2pManager.ActionListener?) {
        // The list lives in a companion object, so it is shared across tests and any test that
        // counts connects must clear it first.
        connects += config.deviceAddress
        super.connect(c, config, l)
    }

    companion object { val connects = mutableListOf<String>() }
}

/** Larga Distancia: dos mallas unidas por Wi-Fi Directo, aquí sobre 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowP2pCountingConnects::class])
class WifiMeshTransportTest {
    private val loopback = InetAddress.getByName("127.0.0.1")

    private fun mesh(seed: Int, got: MutableList<Packet>) = MeshManager(Radio.app, Identity.fromSeed(ByteArray(32) { seed.toByte() }),
        object : MeshManager.Listener {
            override fun onPacket(packet: Packet, fromLinkId: String) { got += packet }
            override fun onPeersChanged(count: Int) {}
            override fun onLog(msg: String) {}
        })

    private fun transport(m: MeshManager, owner: Boolean) = WifiMeshTransport(Radio.app, m) {}.also {
        assertTrue(it.enable())
        m.setExtraTransport(it)
        Radio.app.getSystemService(WifiP2pManager::class.java).let { p2p ->
            shadowOf(p2p).setConnectionInfo(Radio.field(it, "channel"),
                WifiP2pInfo().apply { groupFormed = true; isGroupOwner = owner; groupOwnerAddress = loopback })
        }
    }

    /**
     * A thread-safe list, because waitFor polls it while deliveries may still be adding to it.
     */
    private val gotB = CopyOnWriteArrayList<Packet>()
    private val a = mesh(1, mutableListOf())
    private val b = mesh(2, gotB)
    private val p = Packet.create(Identity.fromSeed(ByteArray(32) { 9 }), Packet.TYPE_PUBLIC, "por wifi".toByteArray())

    /** La malla a es dueña del grupo y b se une como cliente. */
    private fun joined(): Pair<WifiMeshTransport, WifiMeshTransport> {
        val owner = transport(a, owner = true)
        val client = transport(b, owner = false)
        Radio.app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).setPackage(Radio.app.packageName))
        Radio.idle()
        Radio.waitFor { (owner.linkCount() == 1 && client.linkCount() == 1).takeIf { it } }
        return owner to client
    }

    @Test fun carriesAMeshPacketAndDropsALinkWithABadFrameLength() {
        val (owner, client) = joined()
        a.broadcast(p)
        assertEquals(p.msgId, Radio.waitFor { gotB.firstOrNull() }.msgId)

        // Una trama con una longitud imposible corta el enlace, en los dos extremos.
        val out = Radio.field<DataOutputStream>(Radio.field<Map<String, Any>>(client, "links").getValue("w:go"), "out")
        // Writes a length of 70,000 straight into the client's link to the owner ("w:go"), and the
        // test expects both ends to treat it as impossible and drop the link.
        synchronized(out) { out.writeInt(70_000); out.flush() }
        Radio.waitFor { (owner.linkCount() == 0 && client.linkCount() == 0).takeIf { it } }
        owner.disable(); client.disable()
    }

    @Test fun aSecondConnectionUnderTheSameIdReplacesTheFirst() {
        val (owner, client) = joined()
        // Otra conexión desde la misma IP: el enlace viejo se cierra y el nuevo sigue vivo.
        Socket(loopback, 8989).use { again ->
            Radio.waitFor { (client.linkCount() == 0).takeIf { it } }
            // The raw socket now holds the owner's only link, so a's broadcast is expected to
            // reach it.
            a.broadcast(p)
            again.soTimeout = 5_000
            val input = DataInputStream(again.getInputStream())
            // Each frame is a 4-byte big-endian length followed by the encoded packet, and the 5 s
            // timeout keeps readInt from hanging.
            val bytes = ByteArray(input.readInt()).also { input.readFully(it) }
            assertEquals(p.msgId, Packet.decode(bytes)!!.msgId)
            assertEquals(1, owner.linkCount())
        }
        owner.disable(); client.disable()
    }

    @Test fun aPeerThatNeverJoinsIsTriedAgainAtTheNextDiscovery() {
        ShadowP2pCountingConnects.connects.clear()
        val t = WifiMeshTransport(Radio.app, a) {}
        assertTrue(t.enable())
        // The discovery listener is read from the channel's private field so the test can report a
        // found service by hand.
        val found = Radio.field<WifiP2pManager.DnsSdServiceResponseListener>(Radio.field(t, "channel"), "mDnsSdServRspListener")
        val peer = WifiP2pDevice().apply { deviceAddress = "02:00:00:00:00:09" }
        found.onDnsSdServiceAvailable("galdemex", "_galdemex._tcp.local.", peer); Radio.idle()
        // Advancing the worker looper 25 s with no group formed must drop the pending attempt, so
        // the next discovery connects again.
        shadowOf(Radio.field<HandlerThread>(t, "worker").looper).idleFor(Duration.ofSeconds(25))
        found.onDnsSdServiceAvailable("galdemex", "_galdemex._tcp.local.", peer); Radio.idle()
        assertEquals(listOf(peer.deviceAddress, peer.deviceAddress), ShadowP2pCountingConnects.connects)
        t.disable()
    }
}
