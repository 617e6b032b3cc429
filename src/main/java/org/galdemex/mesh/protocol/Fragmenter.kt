package org.galdemex.mesh.protocol

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/**
 * BLE has a bounded ATT MTU. To move large packets (signed site, index)
 * they are split into chunks, each self-contained (carries msgId + index +
 * total) so they can arrive out of order. The receiver reassembles by msgId.
 *
 * Chunk layout: magic(0xCF), msgId(int32), index(uint8), total(uint8), data...
 */
object Fragmenter {
    private const val FRAG_MAGIC: Byte = 0xCF.toByte()
    private const val FRAG_HEADER = 7   // 1 + 4 + 1 + 1
    private val rng = SecureRandom()

    /** Split into chunks that fit `maxChunk` bytes of BLE payload.
     *  Returns an empty list if more than 255 chunks are needed (too large). */
    fun fragment(packet: ByteArray, maxChunk: Int): List<ByteArray> {
        val data = maxChunk - FRAG_HEADER
        val safeData = data.coerceAtLeast(1)
        val total = ((packet.size + safeData - 1) / safeData).coerceAtLeast(1)
        if (total > 255) return emptyList()
        val msgId = rng.nextInt()
        val out = ArrayList<ByteArray>(total)
        var offset = 0
        for (i in 0 until total) {
            val end = minOf(offset + safeData, packet.size)
            val len = end - offset
            val buf = ByteBuffer.allocate(len + FRAG_HEADER)
            buf.put(FRAG_MAGIC)
            buf.putInt(msgId)
            buf.put(i.toByte())
            buf.put(total.toByte())
            buf.put(packet, offset, len)
            out.add(buf.array())
            offset = end
        }
        return out
    }

    /** Reassembles chunks. [offer] returns the complete packet when all
     *  chunks for a msgId arrive, or null if there are still missing ones. */
    class Reassembler {
        private class Pending(val count: Int) {
            val parts = arrayOfNulls<ByteArray>(count)
            var received = 0
            val createdAt = System.currentTimeMillis()
        }
        private val pending = ConcurrentHashMap<Int, Pending>()

        fun offer(chunk: ByteArray): ByteArray? {
            if (chunk.size < FRAG_HEADER) return null
            val buf = ByteBuffer.wrap(chunk)
            if (buf.get() != FRAG_MAGIC) return null
            val msgId = buf.int
            val index = buf.get().toInt() and 0xFF
            val total = buf.get().toInt() and 0xFF
            if (total == 0 || index >= total) return null
            purgeStale()

            if (total == 1) {
                // Single-chunk message with header: return the rest.
                val data = ByteArray(chunk.size - FRAG_HEADER)
                System.arraycopy(chunk, FRAG_HEADER, data, 0, data.size)
                return data
            }

            val p = pending.getOrPut(msgId) { Pending(total) }
            if (p.count != total) return null
            if (p.parts[index] == null) {
                val data = ByteArray(chunk.size - FRAG_HEADER)
                System.arraycopy(chunk, FRAG_HEADER, data, 0, data.size)
                p.parts[index] = data
                p.received++
            }
            if (p.received == p.count) {
                pending.remove(msgId)
                val size = p.parts.sumOf { it?.size ?: 0 }
                val full = ByteBuffer.allocate(size)
                for (part in p.parts) if (part != null) full.put(part)
                return full.array()
            }
            return null
        }

        private fun purgeStale() {
            val cutoff = System.currentTimeMillis() - 15_000
            val it = pending.entries.iterator()
            while (it.hasNext()) if (it.next().value.createdAt < cutoff) it.remove()
        }
    }
}
