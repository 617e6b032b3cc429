/*
 * Drives a started mesh service through Radio.hear on one fake link and checks what ChatRepository
 * makes of incoming frames. Announces fill the online peer list, public messages become chat
 * entries with a hop count, and muted senders are stored but kept out of the visible list and
 * notifications. The service starts with each test instance and is destroyed after each test,
 * while setUp makes a fresh link, so every hear call relies on setUp having run.
 */
package org.galdemex.mesh.data

import android.app.NotificationManager
import org.galdemex.mesh.R
import org.galdemex.mesh.Radio
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.protocol.Packet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Lo que llega de otro teléfono por la malla. */
@RunWith(RobolectricTestRunner::class)
class ReceivingTest {
    private val other = Identity.fromSeed(ByteArray(32) { 3 })
    private val otherHex get() = ChatRepository.hex(other.shortId)
    private val service = Radio.startMesh()
    private lateinit var link: Radio.Writes

    @Before fun setUp() { link = Radio.linkTo("AA:00:00:00:00:01") }
    @After fun tearDown() { service.destroy() }

    private fun public(id: Identity, text: String, ttl: Int = 6) =
        Packet.create(id, Packet.TYPE_PUBLIC, AppProtocol.buildPublic(text), ttl)

    @Test fun announceAddsAnOnlinePeerButNeverOurselves() {
        Radio.hear(link, Radio.announce(other, "Maritza"))
        Radio.hear(link, Radio.announce(ChatRepository.identity!!, "Yo mismo"))
        val peer = ChatRepository.onlinePeers().single()
        assertEquals("Maritza", peer.name); assertEquals(otherHex, peer.shortHex)

        // Ageing lastSeen by 44 s keeps the peer online and 2 s more (46 s in all) drops it, so
        // the online window ends between those two ages.
        peer.lastSeen -= 44_000
        assertEquals(1, ChatRepository.onlineCount())
        peer.lastSeen -= 2_000
        assertEquals(0, ChatRepository.onlineCount())
    }

    @Test fun publicMessageShowsWithItsHopsOnceAndOnlyIfGenuine() {
        Radio.hear(link, Radio.announce(other, "Yoandry"))
        // With ttl 4 the test expects 2 hops, the distance from the helper's default ttl of 6.
        val p = public(other, "Hay pan en la bodega", ttl = 4)
        Radio.hear(link, p)
        val m = ChatRepository.snapshotMessages().single()
        assertEquals("Hay pan en la bodega", m.text); assertEquals("Yoandry", m.senderName); assertEquals(2, m.hops)

        ChatRepository.ingest(p) // la misma copia por otro camino
        // Reuses the original signature over a changed id and body, so the frame must fail
        // verification and add nothing.
        Radio.hear(link, Packet(p.type, 6, p.msgId + 1, p.timestamp, p.senderKey, "Falso".toByteArray(), p.signature))
        // A frame signed by our own identity is an echo and must not show either.
        Radio.hear(link, public(ChatRepository.identity!!, "mi propio eco"))
        assertEquals(1, ChatRepository.snapshotMessages().size)
    }

    @Test fun mutedSenderIsStoredButHiddenAndOthersNotifyWhileAway() {
        val nm = Radio.app.getSystemService(NotificationManager::class.java)
        ChatRepository.setForeground(false)
        ChatRepository.muteUser(otherHex)
        Radio.hear(link, public(other, "spam"))
        assertTrue(ChatRepository.snapshotMessages().isEmpty())
        assertEquals("spam", MessageStore(Radio.app).apply { load() }.historyList().single().text)
        // Notification id 2 is the one the test reads for public messages, and it stays empty
        // while the sender is muted.
        assertNull(shadowOf(nm).getNotification(2))

        ChatRepository.unmuteUser(otherHex)
        Radio.hear(link, public(other, "¿Quién tiene hielo?"))
        val n = shadowOf(nm).getNotification(2)
        assertEquals(Radio.app.getString(R.string.notif_public_title), shadowOf(n).contentTitle.toString())
        assertTrue(shadowOf(n).contentText.toString().endsWith(": ¿Quién tiene hielo?"))
    }
}
