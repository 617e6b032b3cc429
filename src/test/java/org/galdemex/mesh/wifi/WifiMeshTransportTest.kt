package org.galdemex.mesh.wifi

import android.content.Intent
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import java.net.InetAddress
import java.io.DataOutputStream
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

/** Larga Distancia: dos mallas unidas por Wi-Fi Directo, aquí sobre 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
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

    @Test fun carriesAMeshPacketAndDropsALinkWithABadFrameLength() {
        val gotB = CopyOnWriteArrayList<Packet>()
        val a = mesh(1, mutableListOf())
        val b = mesh(2, gotB)
        val owner = transport(a, owner = true)
        val client = transport(b, owner = false)
        Radio.app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).setPackage(Radio.app.packageName))
        Radio.idle()
        Radio.waitFor { (owner.linkCount() == 1 && client.linkCount() == 1).takeIf { it } }

        val p = Packet.create(Identity.fromSeed(ByteArray(32) { 9 }), Packet.TYPE_PUBLIC, "por wifi".toByteArray())
        a.broadcast(p)
        assertEquals(p.msgId, Radio.waitFor { gotB.firstOrNull() }.msgId)

        // Una trama con una longitud imposible corta el enlace, en los dos extremos.
        val out = Radio.field<DataOutputStream>(Radio.field<Map<String, Any>>(client, "links").getValue("w:go"), "out")
        synchronized(out) { out.writeInt(70_000); out.flush() }
        Radio.waitFor { (owner.linkCount() == 0 && client.linkCount() == 0).takeIf { it } }
        owner.disable(); client.disable()
    }
}
