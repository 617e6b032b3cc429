/*
 * Tests ClientLink, the central side of one BLE link, with Robolectric's GATT shadow standing in
 * for the neighbour. setUp builds the link with counters for its three callbacks. Tests then call
 * connect, let Radio.accept expose the mesh service, and drive notifications and write
 * acknowledgements by hand. They check that incoming fragments come up as one packet tagged "c:"
 * plus the address, that outgoing fragments go out one per acknowledgement, and that teardown is
 * reported once.
 */
package org.galdemex.mesh.ble

import org.galdemex.mesh.Radio
import org.galdemex.mesh.protocol.Fragmenter
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClientLinkTest {
    private val addr = "AA:BB:CC:00:00:01"
    private val received = mutableListOf<Pair<String, ByteArray>>()
    private var readyCalls = 0
    private var cleared = 0
    private lateinit var link: ClientLink

    @Before fun setUp() {
        Radio.bluetoothOn()
        link = ClientLink(Radio.app, Radio.device(addr), onBytes = { id, b -> received += id to b },
            onReady = { readyCalls++ }, onCleared = { cleared++ })
    }

    /**
     * single() asserts that connect opened exactly one GATT to this device.
     */
    private fun gatt() = shadowOf(Radio.device(addr)).bluetoothGatts.single()

    @Test fun subscribesThenCarriesPacketsBothWays() {
        link.send(ByteArray(10)) // antes de estar listo no sale nada
        link.connect()
        Radio.accept(gatt())
        // Accepting the connection makes the link ready and fires onReady exactly once.
        assertTrue(link.ready); assertEquals(1, readyCalls)

        // Entrada: fragmentos notificados, entregados enteros con el id del enlace.
        val w = Radio.Writes(gatt(), hold = true)
        // 90 bytes split into 20-byte fragments take several notifications. They must arrive as a
        // single onBytes call carrying the whole array.
        val incoming = ByteArray(90) { it.toByte() }
        Fragmenter.fragment(incoming, 20).forEach { w.notify(it) }
        assertEquals("c:$addr", received.single().first)
        assertArrayEquals(incoming, received.single().second)

        // Salida: fragmentos de 20 bytes, el siguiente solo tras el acuse del anterior.
        val out = ByteArray(70) { (it * 3).toByte() }
        // The expected count comes from the same Fragmenter, so the test does not hardcode the
        // fragment header overhead.
        val expected = Fragmenter.fragment(out, 20).size
        link.send(out)
        // Writes holds back acknowledgements, so exactly i fragments must exist before the i-th
        // ack. The link writes the next fragment only after the previous one is acknowledged.
        for (i in 1..expected) {
            assertEquals(i, w.frags.size)
            w.ack()
        }
        assertEquals(expected, w.frags.size)
        assertTrue(w.frags.all { it.size <= 20 })
        assertArrayEquals(out, w.packets().single())
        // Nothing disconnected in this test, so onCleared must not have fired.
        assertEquals(0, cleared)
    }

    @Test fun disconnectionOrMissingServiceClearsOnce() {
        link.connect()
        Radio.accept(gatt())
        shadowOf(gatt()).notifyDisconnection(addr)
        // A repeated disconnection notice must not fire onCleared a second time.
        shadowOf(gatt()).notifyDisconnection(addr)
        assertEquals(1, cleared); assertFalse(link.ready)
        assertTrue(shadowOf(gatt()).isClosed)

        // Un vecino sin el servicio de la malla: se cierra igual.
        var gone = 0
        val other = "AA:BB:CC:00:00:02"
        // Radio.accept is skipped, so no mesh service can be discovered. The connection alone must
        // lead to onCleared and a closed GATT.
        ClientLink(Radio.app, Radio.device(other), { _, _ -> }, {}, { gone++ }).connect()
        val g = shadowOf(Radio.device(other)).bluetoothGatts.single()
        shadowOf(g).notifyConnection(other)
        assertEquals(1, gone); assertTrue(shadowOf(g).isClosed)
    }
}
