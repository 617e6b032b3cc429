/*
 * Exercises SiteRepository.ingest on three site packet types. An index from a peer yields request
 * packets, a request yields the stored record or nothing, and a record is merged by version and
 * written to SiteStore. Records come from a fixed author identity and requests from another peer,
 * and each key is the author's hex signing key, a colon, then a site id.
 */
package org.galdemex.mesh.web

import org.galdemex.mesh.Radio
import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.data.AppProtocol
import org.galdemex.mesh.data.ChatRepository
import org.galdemex.mesh.protocol.Packet
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sincronización de la web: índices, pedidos y páginas que llegan de otros teléfonos. */
@RunWith(RobolectricTestRunner::class)
class SiteSyncTest {
    private val peer = Identity.fromSeed(ByteArray(32) { 3 })
    private val author = Identity.fromSeed(ByteArray(32) { 7 })
    private val now = System.currentTimeMillis()

    @Before fun setUp() {
        Radio.freshRepositories()
        val me = Identity.loadOrCreate(Radio.app)
        ChatRepository.init(Radio.app, me); SiteRepository.init(Radio.app, me)
    }

    /**
     * The timestamp defaults to one minute old, and the last test moves it eight days ahead.
     */
    private fun record(sid: String, version: Int, ts: Long = now - 60_000) =
        SiteCodec.encodeRecord(author, sid, version, 0, 0, ts, "Página $sid v$version", "Maritza", "cuerpo")
    private fun arrive(bytes: ByteArray) = SiteRepository.ingest(Packet.create(author, Packet.TYPE_SITE, bytes))
    private fun key(sid: String) = AppProtocol.toHex(author.signPublicKey) + ":" + sid
    private fun request(key: String, min: Int) =
        SiteRepository.ingest(Packet.create(peer, Packet.TYPE_SITE_REQUEST, SiteCodec.encodeRequest(key, min)))

    @Test fun indexAsksOnlyForMissingOrNewerKeysAtMostTwelveWithACooldown() {
        arrive(record("a", 2)); arrive(record("b", 1))
        // Local copies are a v2 and b v1. The index offers a v2 (nothing new), b v3 (newer) and
        // twenty unknown keys, 21 wanted in all, so the cap of twelve must cut the list, with b
        // asked first at min 3.
        val index = Packet.create(peer, Packet.TYPE_SITE_INDEX, SiteCodec.encodeIndex(
            listOf(key("a") to 2, key("b") to 3) + (1..20).map { key("n$it") to 1 }))
        val asked = SiteRepository.ingest(index).map { SiteCodec.parseRequest(it.payload)!! }
        assertEquals(12, asked.size)
        assertEquals(key("b"), asked[0].key); assertEquals(3, asked[0].minVersion)
        assertTrue(asked.none { it.key == key("a") })

        // El mismo índice al rato: solo lo que aún no se pidió.
        val later = SiteRepository.ingest(index).map { SiteCodec.parseRequest(it.payload)!!.key }
        // Asking again right away returns only keys left out before. If the first batch was b plus
        // n1..n11, this is n12..n20, nine keys.
        assertEquals((2..20).map { key("n$it") }.toSet() - asked.map { it.key }.toSet(), later.toSet())
    }

    @Test fun requestIsAnsweredWithTheOriginalBytesUnlessOlderOrThrottled() {
        val key = SiteRepository.myHexId() + ":" + SiteRepository.publish("Mía", 0, "hola")!!
        // The page is version 1, so asking for at least 2 gets nothing, as does an unknown key.
        // Asking at min 1 is answered once with the stored bytes, and the immediate repeat is held
        // back.
        assertTrue(request(key, 2).isEmpty())
        assertTrue(request(key("nadie"), 1).isEmpty())
        val reply = request(key, 1).single()
        assertEquals(Packet.TYPE_SITE, reply.type)
        assertArrayEquals(SiteRepository.get(key)!!.raw, reply.payload)
        assertTrue(request(key, 1).isEmpty())
    }

    @Test fun receivedRecordMergesByVersionAndIsPersisted() {
        arrive(record("c", 2)); arrive(record("c", 1))
        assertEquals(2, SiteRepository.get(key("c"))!!.version)
        arrive(record("c", 3))
        assertEquals("Página c v3", SiteRepository.get(key("c"))!!.title)
        assertEquals(3, SiteStore(Radio.app).apply { load() }.get(key("c"))!!.version)
    }

    @Test fun forgedOrFutureDatedRecordsAreRefused() {
        // Alters one byte near the end, so the record no longer matches what the author signed.
        val forged = record("f", 1).also { it[it.size - 65] = 'X'.code.toByte() }
        arrive(forged)
        // Eight days ahead is 691,200,000 ms past now.
        arrive(record("g", 1, ts = now + 8L * 24 * 3600 * 1000))
        assertTrue(SiteRepository.directory().isEmpty())
    }
}
