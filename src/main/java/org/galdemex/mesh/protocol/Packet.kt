package org.galdemex.mesh.protocol

import java.nio.ByteBuffer
import java.security.SecureRandom
import org.galdemex.mesh.crypto.Identity

/**
 * Galdemex packet. Binary layout (big-endian):
 *
 * magic(1) version(1) type(1) ttl(1) msgId(8) timestamp(8) senderKey(32)
 * payloadLen(2) payload(n) signature(64)
 *
 * The signature covers type, msgId, timestamp, senderKey and payload. The TTL
 * byte is the only field that changes in transit (it decrements); it is outside
 * the signed region, so relays can rewrite it without breaking the signature.
 * The payload is whatever the packet's TYPE defines (chat, announce, site…).
 */
class Packet(
    val type: Int,
    var ttl: Int,
    val msgId: Long,
    val timestamp: Long,
    val senderKey: ByteArray,
    val payload: ByteArray,
    val signature: ByteArray,
) {
    val senderShortId: ByteArray get() = Identity.shortIdOf(senderKey)

    /** true if the signature corresponds to the signed region and senderKey. */
    fun verify(): Boolean = Identity.verify(senderKey, signedRegion(), signature)

    /** Bytes covered by the signature (type, msgId, timestamp, senderKey, payload). */
    fun signedRegion(): ByteArray =
        buildSignedRegion(type, msgId, timestamp, senderKey, payload)

    fun encode(): ByteArray {
        val buf = ByteBuffer.allocate(1 + 1 + 1 + 1 + 8 + 8 + 32 + 2 + payload.size + 64)
        buf.put(MAGIC)
        buf.put(VERSION)
        buf.put(type.toByte())
        buf.put(ttl.toByte())
        buf.putLong(msgId)
        buf.putLong(timestamp)
        buf.put(senderKey)
        buf.putShort(payload.size.toShort())
        buf.put(payload)
        buf.put(signature)
        return buf.array()
    }

    companion object {
        const val MAGIC: Byte = 0xC0.toByte()
        const val VERSION: Byte = 0x01
        const val DEFAULT_TTL = 6
        const val MAX_PAYLOAD = 8 * 1024

        const val TYPE_ANNOUNCE = 0x00
        const val TYPE_PUBLIC = 0x01
        const val TYPE_DIRECT = 0x02
        const val TYPE_ACK = 0x03
        const val TYPE_SITE = 0x04
        const val TYPE_SITE_INDEX = 0x05  // Index of known sites.
        const val TYPE_SITE_REQUEST = 0x06 // Request for a site, answerable by any peer that carries it.

        private const val HEADER = 1 + 1 + 1 + 1 + 8 + 8 + 32 + 2
        private const val SIG_LEN = 64
        private const val KEY_LEN = 32
        // Packet ids: SecureRandom, not Random — otherwise they are predictable.
        private val rng = SecureRandom()

        private fun buildSignedRegion(
            type: Int, msgId: Long, ts: Long, senderKey: ByteArray, payload: ByteArray
        ): ByteArray {
            val buf = ByteBuffer.allocate(1 + 8 + 8 + 32 + payload.size)
            buf.put(type.toByte())
            buf.putLong(msgId)
            buf.putLong(ts)
            buf.put(senderKey)
            buf.put(payload)
            return buf.array()
        }

        fun create(id: Identity, type: Int, payload: ByteArray, ttl: Int = DEFAULT_TTL): Packet {
            val msgId = rng.nextLong()
            val ts = System.currentTimeMillis()
            val senderKey = id.signPublicKey
            val sig = id.sign(buildSignedRegion(type, msgId, ts, senderKey, payload))
            return Packet(type, ttl, msgId, ts, senderKey, payload, sig)
        }

        /** Decode; null if it is not a valid Galdemex packet. */
        fun decode(bytes: ByteArray): Packet? = try {
            if (bytes.size < HEADER + SIG_LEN) null
            else {
                val buf = ByteBuffer.wrap(bytes)
                if (buf.get() != MAGIC) null
                else if (buf.get() != VERSION) null
                else {
                    val type = buf.get().toInt() and 0xFF
                    val ttl = buf.get().toInt() and 0xFF
                    val msgId = buf.long
                    val ts = buf.long
                    val senderKey = ByteArray(KEY_LEN).also { buf.get(it) }
                    val payloadLen = buf.short.toInt() and 0xFFFF
                    if (payloadLen > MAX_PAYLOAD) null
                    else if (buf.remaining() != payloadLen + SIG_LEN) null
                    else {
                        val payload = ByteArray(payloadLen).also { buf.get(it) }
                        val sig = ByteArray(SIG_LEN).also { buf.get(it) }
                        Packet(type, ttl, msgId, ts, senderKey, payload, sig)
                    }
                }
            }
        } catch (e: Exception) {
            null
        }
    }
}
