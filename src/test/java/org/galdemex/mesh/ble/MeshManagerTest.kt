/*
 * Runs MeshManager end to end in one JVM. Its GATT server receives packets as write requests
 * injected through the shadow callback, and its client links, opened by Radio.linkTo from fake
 * scan results, carry relays out. The listener records each delivered packet with the link id it
 * came from: "s:" for the server side, "c:" for the client side. The tests cover duplicate and
 * forged packets, TTL on relay, and never echoing a packet back over its arrival link. setUp
 * requires start() to succeed, and stop() runs after every test.
 */
package org.galdemex.mesh.ble

import android.bluetooth.BluetoothGattServer
import org.galdemex.mesh.Radio
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.protocol.Fragmenter
import org.galdemex.mesh.protocol.Packet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Dos vecinos en un JVM: la malla recibe, verifica y reenvía. */
@RunWith(RobolectricTestRunner::class)
class MeshManagerTest {
    private val got = mutableListOf<Pair<Packet, String>>()
    private lateinit var mesh: MeshManager
    /**
     * A fixed-seed identity signs the incoming packets, so they carry a key other than this
     * phone's.
     */
    private val other = Identity.fromSeed(ByteArray(32) { 5 })

    @Before fun setUp() {
        Radio.bluetoothOn()
        mesh = MeshManager(Radio.app, Identity.loadOrCreate(Radio.app), object : MeshManager.Listener {
            override fun onPacket(packet: Packet, fromLinkId: String) { got += packet to fromLinkId }
            override fun onPeersChanged(count: Int) {}
            override fun onLog(msg: String) {}
        })
        assertTrue(mesh.start())
    }

    @After fun tearDown() = mesh.stop()

    /** Un central escribe el paquete en nuestro servidor GATT, fragmento a fragmento. */
    private fun writeToServer(from: String, bytes: ByteArray) {
        // The platform server is reached through two private fields, both named "server": the
        // manager's, then that object's.
        val server: BluetoothGattServer = Radio.field(Radio.field<Any>(mesh, "server"), "server")
        val ch = server.getService(BleConstants.SERVICE_UUID).getCharacteristic(BleConstants.MESH_CHAR_UUID)
        // Each 20-byte fragment is a separate write request from the same device, with the
        // fragment index passed as the request id.
        Fragmenter.fragment(bytes, 20).forEachIndexed { i, f ->
            shadowOf(server).gattServerCallback.onCharacteristicWriteRequest(Radio.device(from), i, ch, false, false, 0, f)
        }
    }

    @Test fun deliversAndRelaysEachSignedPacketOnce() {
        val out = Radio.linkTo("AA:00:00:00:00:01")
        // TTL 3 makes the relay visible. The copy written to out carries TTL 2 and still verifies,
        // so the signature does not cover the TTL.
        val p = Packet.create(other, Packet.TYPE_PUBLIC, "hola".toByteArray(), ttl = 3)
        writeToServer("BB:00:00:00:00:02", p.encode())

        assertEquals(p.msgId, got.single().first.msgId)
        assertEquals("s:BB:00:00:00:00:02", got.single().second)
        val relayed = Packet.decode(out.packets().single())!!
        assertEquals(p.msgId, relayed.msgId); assertEquals(2, relayed.ttl); assertTrue(relayed.verify())

        // Otra copia del mismo msgId, o una con la firma rota: descartadas.
        writeToServer("BB:00:00:00:00:03", p.encode())
        // This copy reuses the original signature over a different msgId and payload, so it fails
        // verification.
        val forged = Packet(p.type, 3, p.msgId + 1, p.timestamp, p.senderKey, "adios".toByteArray(), p.signature)
        writeToServer("BB:00:00:00:00:03", forged.encode())
        // The duplicate and the forged packet are both dropped: there is still one delivery and
        // one relay.
        assertEquals(1, got.size)
        assertEquals(1, out.packets().size)
    }

    @Test fun aForgedCopyDoesNotBlockTheSignedPacketWithItsId() {
        val p = Packet.create(other, Packet.TYPE_PUBLIC, "hola".toByteArray())
        // The forged copy shares the real msgId. It must not be recorded as seen, or the genuine
        // packet that follows would be dropped as a duplicate.
        val forged = Packet(p.type, p.ttl, p.msgId, p.timestamp, p.senderKey, "adios".toByteArray(), p.signature)
        writeToServer("BB:00:00:00:00:03", forged.encode())
        writeToServer("BB:00:00:00:00:02", p.encode())
        assertEquals("hola", String(got.single().first.payload))
    }

    @Test fun neverSendsBackOverTheArrivalLink() {
        val x = Radio.linkTo("AA:00:00:00:00:01")
        val z = Radio.linkTo("AA:00:00:00:00:02")
        val p = Packet.create(other, Packet.TYPE_PUBLIC, "eco".toByteArray(), ttl = 3)
        // The packet arrives as notifications on client link x.
        Fragmenter.fragment(p.encode(), 20).forEach { x.notify(it) }

        assertEquals("c:AA:00:00:00:00:01", got.single().second)
        // Nothing was written back on x, while z got the relay.
        assertTrue(x.frags.isEmpty())
        assertEquals(p.msgId, Packet.decode(z.packets().single())!!.msgId)
    }
}
