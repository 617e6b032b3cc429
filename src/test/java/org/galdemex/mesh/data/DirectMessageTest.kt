/*
 * Tests direct messages through the whole stack: the mesh service from Radio.startMesh, one client
 * link from Radio.linkTo, and ChatRepository as the message store. Packets from other phones are
 * built with fixed-seed identities and heard over the link. What this phone sends is read back
 * from the link's recorded fragments, and what it still carries is read from a reflood round. A DM
 * payload holds the recipient's short id, the sender's agreement public key and text encrypted
 * under their shared key. An ACK holds the acknowledged msgId as an 8-byte long.
 */
package org.galdemex.mesh.data

import java.nio.ByteBuffer
import org.galdemex.mesh.Radio
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.protocol.Packet
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mensajes directos cifrados y sus acuses, entre este teléfono y otros de la malla. */
@RunWith(RobolectricTestRunner::class)
class DirectMessageTest {
    private val other = Identity.fromSeed(ByteArray(32) { 3 })
    private val third = Identity.fromSeed(ByteArray(32) { 4 })
    private val stranger = Identity.fromSeed(ByteArray(32) { 6 })
    /**
     * The service starts as a field initializer, the link opens in setUp, and the service is
     * destroyed after each test.
     */
    private val service = Radio.startMesh()
    private lateinit var link: Radio.Writes

    @Before fun setUp() { link = Radio.linkTo("AA:00:00:00:00:01") }
    @After fun tearDown() { service.destroy() }

    private fun dm(from: Identity, to: Identity, text: String) = Packet.create(from, Packet.TYPE_DIRECT,
        AppProtocol.buildDirectHeader(to.shortId, from.agreePublicKey, Identity.encrypt(from.sharedKey(to.agreePublicKey), text.toByteArray())))
    /**
     * ByteBuffer writes the msgId big-endian, and the tests read it back the same way.
     */
    private fun ack(from: Identity, dmId: Long) = Packet.create(from, Packet.TYPE_ACK, ByteBuffer.allocate(8).putLong(dmId).array())

    @Test fun incomingDmIsDecryptedAndAcknowledgedOnce() {
        // The announce comes first so the sender's name is known. The message is then shown as the
        // lock prefix plus that name.
        Radio.hear(link, Radio.announce(other, "Maritza"))
        val p = dm(other, ChatRepository.identity!!, "Cuídate")
        Radio.hear(link, p)
        // Feeding the same packet directly must add neither a second message nor a second ack.
        ChatRepository.ingest(p) // otra copia que llega por otro camino

        val m = ChatRepository.snapshotMessages().single()
        assertTrue(m.direct); assertEquals("Cuídate", m.text); assertEquals("🔒 Maritza", m.senderName)
        val acks = Radio.sent(link, Packet.TYPE_ACK)
        assertEquals(1, acks.size)
        assertEquals(p.msgId, ByteBuffer.wrap(acks.single().payload).long)
    }

    @Test fun dmForAnotherPhoneIsCarriedUntouchedUntilItsRecipientAcks() {
        // The message is addressed to third, not this phone. It is not shown, but it is kept for
        // reflooding with its payload and signature intact.
        val p = dm(other, third, "secreto")
        Radio.hear(link, p)
        assertTrue(ChatRepository.snapshotMessages().isEmpty())
        val kept = Radio.refloodRound().single { it.msgId == p.msgId }
        assertArrayEquals(p.payload, kept.payload); assertTrue(kept.verify())

        // An ack signed by anyone but the recipient does not stop the carrying. Only third's ack
        // removes the message from the reflood set.
        Radio.hear(link, ack(stranger, p.msgId))
        assertTrue(Radio.refloodRound().any { it.msgId == p.msgId })
        Radio.hear(link, ack(third, p.msgId))
        assertFalse(Radio.refloodRound().any { it.msgId == p.msgId })
    }

    @Test fun ourDmIsReadableOnlyByItsRecipientAndDeliveredByItsAck() {
        Radio.hear(link, Radio.announce(other, "Maritza"))
        // sendDirect takes the peer's short id as a hex string.
        ChatRepository.sendDirect(ChatRepository.hex(other.shortId), "hola")
        val out = Radio.sent(link, Packet.TYPE_DIRECT).single()
        val d = AppProtocol.parseDirect(out.payload)!!
        assertArrayEquals(other.shortId, d.destShortId)
        assertEquals("hola", String(Identity.decrypt(other.sharedKey(d.senderAgreePub), d.cipher)!!))
        // The stranger's shared key with the sender's key fails to decrypt, and decrypt returns
        // null.
        assertNull(Identity.decrypt(stranger.sharedKey(d.senderAgreePub), d.cipher))
        assertTrue(Radio.refloodRound().any { it.msgId == out.msgId })

        Radio.hear(link, ack(stranger, out.msgId))
        // A stranger's ack does not mark the message delivered. The recipient's ack does, and it
        // also drops the message from reflooding.
        assertFalse(ChatRepository.snapshotMessages().single().delivered)
        Radio.hear(link, ack(other, out.msgId))
        assertTrue(ChatRepository.snapshotMessages().single().delivered)
        assertFalse(Radio.refloodRound().any { it.msgId == out.msgId })
    }
}
