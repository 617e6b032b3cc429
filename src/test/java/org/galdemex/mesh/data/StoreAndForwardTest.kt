/*
 * Checks the carry store that holds other phones' frames for re-flooding. What
 * ChatRepository.ingest keeps survives a repository restart and goes out through
 * Radio.refloodRound in batches of at most thirty, while MessageStore drops entries by age, count
 * and total bytes. start() resets the repositories and re-inits ChatRepository, so calling it a
 * second time acts as a restart that reloads stored state.
 */
package org.galdemex.mesh.data

import java.nio.ByteBuffer
import org.galdemex.mesh.Radio
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.protocol.Packet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lo que este teléfono lleva para otros: sobrevive, se reenvía por tandas y caduca. */
@RunWith(RobolectricTestRunner::class)
class StoreAndForwardTest {
    private val sender = Identity.fromSeed(ByteArray(32) { 3 })
    private val dest = Identity.fromSeed(ByteArray(32) { 4 })

    private fun start() { Radio.freshRepositories(); ChatRepository.init(Radio.app, Identity.loadOrCreate(Radio.app)) }

    @Test fun carriedPacketsSurviveARestartAndGoOutInRotatingBatchesOfThirty() {
        start()
        // There are 46 frames in all (45 DMs plus one ack), more than one batch, so the second
        // round must wrap around: 30 + 30 = 60 sends cover all 46 ids.
        val dms = List(45) {
            Packet.create(sender, Packet.TYPE_DIRECT, AppProtocol.buildDirectHeader(dest.shortId, sender.agreePublicKey, ByteArray(40)), ttl = 2)
        }
        val ack = Packet.create(dest, Packet.TYPE_ACK, ByteBuffer.allocate(8).putLong(12345L).array(), ttl = 2)
        (dms + ack).forEach { ChatRepository.ingest(it) }
        val all = (dms + ack).map { it.msgId }.toSet()

        val first = Radio.refloodRound()
        assertEquals(30, first.size)
        // Re-flooded frames leave with ttl raised from 2 to 6 and must still verify, so the ttl
        // change must not break the signature.
        assertTrue(first.all { it.ttl == 6 && it.verify() })
        val second = Radio.refloodRound()
        assertEquals(30, second.size)
        assertEquals(all, (first + second).map { it.msgId }.toSet())

        // Reinicio: el repositorio vuelve a cargar chat.json y sigue llevándolos.
        start()
        val again = Radio.refloodRound() + Radio.refloodRound()
        assertEquals(all, again.map { it.msgId }.toSet())
    }

    @Test fun carriedFramesExpireAfterFiveDaysAndRespectTheCaps() {
        val now = System.currentTimeMillis()
        val aged = MessageStore(null)
        // Five days is 432,000,000 ms. Entry 1 is 1 ms past that age and entry 2 is still a minute
        // inside it.
        aged.carryPut(1, ByteArray(10), 2, now - 5L * 24 * 3600 * 1000 - 1)
        aged.carryPut(2, ByteArray(10), 2, now - 5L * 24 * 3600 * 1000 + 60_000)
        assertEquals(listOf(2L), aged.carryWindow(0, 30, now).map { it.msgId })

        val counted = MessageStore(null, carryMax = 3)
        for (i in 1L..5L) counted.carryPut(i, ByteArray(10), 2, now)
        assertEquals(listOf(3L, 4L, 5L), counted.carryWindow(0, 30, now).map { it.msgId })

        val sized = MessageStore(null, carryBytesMax = 100)
        // Three 40-byte frames make 120 bytes, over the cap of 100, so the oldest is dropped and
        // 80 bytes remain.
        for (i in 1L..3L) sized.carryPut(i, ByteArray(40), 2, now)
        assertEquals(listOf(2L, 3L), sized.carryWindow(0, 30, now).map { it.msgId })
        sized.carryPut(4, ByteArray(300), 2, now) // uno solo más grande que el tope se queda
        assertEquals(listOf(4L), sized.carryWindow(0, 30, now).map { it.msgId })
    }
}
