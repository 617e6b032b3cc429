/*
 * Round-trips a transfer header through TransferProtocol and checks how sanitize turns a sender's
 * file name into a plain local name.
 */
package org.galdemex.mesh.wifi

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TransferProtocolTest {
    @Test fun headerCarriesASanitisedNameAndTheSize() {
        val buf = ByteArrayOutputStream()
        TransferProtocol.writeHeader(DataOutputStream(buf), "../../fotos/mi foto?.jpg", 1234L)
        val h = TransferProtocol.readHeader(DataInputStream(ByteArrayInputStream(buf.toByteArray())))!!
        assertEquals("mi foto_.jpg", h.name)
        assertEquals(1234L, h.size)

        // Sixteen zero bytes are no valid header. Names lose any path separated by / or \, fall
        // back to archivo when blank, and are cut to 80 characters.
        assertNull(TransferProtocol.readHeader(DataInputStream(ByteArrayInputStream(ByteArray(16)))))
        assertEquals("report.pdf", TransferProtocol.sanitize("..\\x/report.pdf"))
        assertEquals("archivo", TransferProtocol.sanitize("dir/  "))
        assertEquals(80, TransferProtocol.sanitize("a".repeat(100) + ".txt").length)
    }
}
