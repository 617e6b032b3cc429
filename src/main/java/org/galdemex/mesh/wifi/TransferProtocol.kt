package org.galdemex.mesh.wifi

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

/** Framed file transfer: magic number, sanitized name and declared size, followed by the payload. */
object TransferProtocol {
    const val PORT = 8988
    const val MAGIC = 1129270342

    /** Unknown declared length, read until the sender closes. */
    const val UNKNOWN_SIZE = -1L
    private const val BUF = 64 * 1024

    class Header(val name: String, val size: Long)

    fun writeHeader(out: DataOutputStream, name: String, size: Long) {
        out.writeInt(MAGIC); out.writeUTF(sanitize(name)); out.writeLong(size); out.flush()
    }

    /** Null when the stream does not use the transfer protocol. */
    fun readHeader(inp: DataInputStream): Header? {
        if (inp.readInt() != MAGIC) return null
        // The name is sanitized again here because the peer's header can carry any string.
        val name = sanitize(inp.readUTF()); val size = inp.readLong()
        return Header(name, size)
    }

    /** Copies up to total bytes, or until end of stream when total is negative.
     * Returns the number of bytes copied. */
    fun pump(from: InputStream, to: OutputStream, total: Long, onProgress: (Long) -> Unit): Long {
        val buf = ByteArray(BUF); var done = 0L
        while (total < 0 || done < total) {
            // A known total caps each read so no bytes past the payload are consumed: 100000 bytes
            // takes 65536, then 34464.
            val want = if (total < 0) BUF else minOf(BUF.toLong(), total - done).toInt()
            if (want <= 0) break
            val n = from.read(buf, 0, want); if (n < 0) break
            to.write(buf, 0, n); done += n; onProgress(done)
        }
        to.flush(); return done
    }

    /** Strips path components, replaces unsafe characters and keeps at most the last 80 characters. */
    fun sanitize(name: String): String {
        // Both separator styles are cut, so "..\x/report.pdf" yields "report.pdf".
        val base = name.substringAfterLast('/').substringAfterLast('\\').trim()
        val clean = base.replace(Regex("[^A-Za-z0-9._ ()\\-]"), "_")
        // Keeping the tail preserves the extension, and a blank result falls back to a fixed name.
        return clean.takeLast(80).ifBlank { "archivo" }
    }
}
