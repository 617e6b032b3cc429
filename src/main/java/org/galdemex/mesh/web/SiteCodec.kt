/*
 * Converts signed site records and two small sync packets (index and request) to and from byte
 * arrays with Java data streams. encodeRecord truncates the text fields, writes them in a fixed
 * order and appends the author's signature over those bytes. parseRecord splits off the trailing
 * signature, reads the fields back in the same order, checks limits, timestamp and signature, and
 * returns null on any failure. The index and request parsers likewise return an empty list or null
 * instead of throwing. Writer and reader must keep the same field order, since nothing in the
 * bytes labels fields.
 */
package org.galdemex.mesh.web

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

import org.galdemex.mesh.crypto.Identity

/**
 * Signed site/page: a small text document anyone can publish.
 *
 * Wire layout (v1):
 *   [authorKey 32][siteId UTF <=48][version i32][flags u8][category u8][timestamp i64]
 *   [title UTF <=100][authorName UTF <=24][body UTF <=3500] + signature (64)
 *
 * Signed by the author's key, so the id is bound to a real identity. `category` reuses
 * [Categories].
 */
object SiteCodec {
    private const val SIG_LEN = 64
    private const val KEY_LEN = 32
    const val MAX_TITLE = 100
    const val MAX_BODY = 3500
    const val MAX_NAME = 24
    /**
     * Seven days in milliseconds (7 * 24 * 3600 * 1000 = 604,800,000); parseRecord rejects
     * timestamps later than now plus this margin.
     */
    const val FUTURE_MARGIN_MS = 7L * 24 * 3600 * 1000

    fun encodeRecord(
        author: Identity, siteId: String, version: Int, flags: Int, category: Int,
        timestamp: Long, title: String, authorName: String, body: String
    ): ByteArray {
        val bos = ByteArrayOutputStream()
        val d = DataOutputStream(bos)
        // Text fields are cut by character count before writeUTF, which adds a two-byte length
        // prefix, and writeByte keeps only the low 8 bits of flags.
        d.write(author.signPublicKey); d.writeUTF(siteId.take(48)); d.writeInt(version)
        // Category is clamped before writing, so the signed bytes already hold the clamped value.
        d.writeByte(flags); d.writeByte(Categories.clamp(category)); d.writeLong(timestamp)
        d.writeUTF(title.take(MAX_TITLE)); d.writeUTF(authorName.take(MAX_NAME)); d.writeUTF(body.take(MAX_BODY))
        d.flush()
        val content = bos.toByteArray()
        // The signature covers exactly the content bytes, and parseRecord takes it from the
        // trailing SIG_LEN bytes.
        return content + author.sign(content)
    }

    fun parseRecord(bytes: ByteArray): SiteRecord? {
        // Rejects input shorter than 104 bytes (32 + 64 + 8) before any reading.
        if (bytes.size < KEY_LEN + SIG_LEN + 8) return null
        return try {
            val content = bytes.copyOf(bytes.size - SIG_LEN)
            val sig = bytes.copyOfRange(bytes.size - SIG_LEN, bytes.size)
            val d = DataInputStream(ByteArrayInputStream(content))
            val author = ByteArray(KEY_LEN); d.readFully(author)
            val siteId = d.readUTF(); val version = d.readInt(); val flags = d.readByte().toInt() and 0xFF
            val category = d.readByte().toInt() and 0xFF; val timestamp = d.readLong()
            val title = d.readUTF(); val authorName = d.readUTF(); val body = d.readUTF()
            // These checks mirror the encoder's truncation limits, so a record with longer fields
            // is refused rather than trimmed, and version must be at least 1.
            if (siteId.isEmpty() || siteId.length > 48 || version < 1 || title.length > MAX_TITLE ||
                authorName.length > MAX_NAME || body.length > MAX_BODY) return null
            val now = System.currentTimeMillis()
            if (timestamp <= 0L || timestamp > now + FUTURE_MARGIN_MS) return null
            // Runs after the cheaper field checks, over the same content slice that was decoded.
            if (!Identity.verify(author, content, sig)) return null
            // raw keeps the whole input, signature included.
            SiteRecord(author, siteId, version, flags, Categories.clamp(category), timestamp, title, authorName, body, sig, bytes)
        } catch (e: Exception) { null }
    }

    /** Index packet: site keys and their versions. */
    fun encodeIndex(entries: List<Pair<String, Int>>): ByteArray {
        val bos = ByteArrayOutputStream()
        val d = DataOutputStream(bos)
        d.writeInt(entries.size)
        for ((key, version) in entries) { d.writeUTF(key); d.writeInt(version) }
        d.flush()
        return bos.toByteArray()
    }

    fun parseIndex(bytes: ByteArray): List<Pair<String, Int>> = try {
        val d = DataInputStream(ByteArrayInputStream(bytes))
        val n = d.readInt()
        // A count outside 0..5000 gives an empty list, and a truncated entry throws, so the catch
        // also drops entries already read.
        if (n < 0 || n > 5000) emptyList() else List(n) { d.readUTF() to d.readInt() }
    } catch (e: Exception) { emptyList() }

    /** Request packet: a site key and the minimum version wanted. */
    fun encodeRequest(key: String, minVersion: Int): ByteArray {
        val bos = ByteArrayOutputStream()
        val d = DataOutputStream(bos)
        d.writeUTF(key); d.writeInt(minVersion); d.flush()
        return bos.toByteArray()
    }

    fun parseRequest(bytes: ByteArray): Request? = try {
        val d = DataInputStream(ByteArrayInputStream(bytes))
        Request(d.readUTF(), d.readInt())
    } catch (e: Exception) { null }

    class Request(val key: String, val minVersion: Int)
}
