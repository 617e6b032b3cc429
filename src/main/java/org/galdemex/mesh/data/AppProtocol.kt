/*
 * Defines the byte layouts of the mesh payloads (announce, public text, direct, voice) and
 * converts each between its typed form and raw bytes. Each build function writes fields at fixed
 * offsets with ByteBuffer, and its parse function reads them back from the same offsets. Parse
 * functions return null when a payload is too short or a voice header does not match. Text passing
 * through is trimmed and capped, and announced names are cleaned, before they reach the caller.
 */
package org.galdemex.mesh.data

import java.nio.ByteBuffer

// === Capa de aplicación (formatos de payload) ==================================
object AppProtocol {

    // --- ANNOUNCE --------------------------------------------------------------
    // [32 agreePub][nombre utf-8, máx. 60 bytes]
    class Announce(val agreePub: ByteArray, val name: String)

    fun buildAnnounce(agreePub: ByteArray, name: String): ByteArray {
        var nameBytes = name.toByteArray(Charsets.UTF_8)
        /**
         * Caps the name at 60 bytes, so the announce payload is at most 32 + 60 = 92 bytes.
         */
        if (nameBytes.size > 60) nameBytes = nameBytes.copyOf(60)
        return ByteBuffer.allocate(32 + nameBytes.size)
            .put(agreePub).put(nameBytes).array()
    }

    fun parseAnnounce(payload: ByteArray): Announce? {
        // Anything shorter cannot hold the 32-byte key. Exactly 32 bytes yields an empty name,
        // which sanitizeName replaces.
        if (payload.size < 32) return null
        val pub = payload.copyOfRange(0, 32)
        val name = String(payload, 32, payload.size - 32, Charsets.UTF_8)
        return Announce(pub, sanitizeName(name))
    }

    // --- PUBLIC ----------------------------------------------------------------
    // [texto utf-8]
    fun buildPublic(text: String): ByteArray =
        clampText(text).toByteArray(Charsets.UTF_8)

    fun parsePublic(payload: ByteArray): String =
        String(payload, Charsets.UTF_8)

    // --- DIRECT ----------------------------------------------------------------
    // [6 destShortId][32 senderAgreePub][cipher]
    class Direct(val destShortId: ByteArray, val senderAgreePub: ByteArray, val cipher: ByteArray)

    fun buildDirectHeader(destShortId: ByteArray, senderAgreePub: ByteArray, cipher: ByteArray): ByteArray {
        return ByteBuffer.allocate(6 + 32 + cipher.size)
            .put(destShortId, 0, 6).put(senderAgreePub).put(cipher).array()
    }

    fun parseDirect(payload: ByteArray): Direct? {
        // 66 bytes means 6 + 32 header bytes plus at least 28 bytes of cipher. A 65-byte payload
        // is rejected.
        if (payload.size < 66) return null
        return Direct(
            payload.copyOfRange(0, 6),
            payload.copyOfRange(6, 38),
            payload.copyOfRange(38, payload.size)
        )
    }

    // --- VOZ -------------------------------------------------------------------
    // [0xFF][0x56][versión][segundos 1..255][amr]
    const val MAX_VOICE_SECS = 12
    private const val VOICE_MAGIC0: Byte = 0xFF.toByte()
    private const val VOICE_MAGIC1: Byte = 0x56
    private const val VOICE_VERSION: Byte = 1
    /**
     * The seconds value is clamped to 1..255 to fit one unsigned byte. For example, 0 becomes 1
     * and 300 becomes 255.
     */
    fun buildVoice(secs: Int, amr: ByteArray): ByteArray =
        ByteBuffer.allocate(4 + amr.size)
            .put(VOICE_MAGIC0).put(VOICE_MAGIC1).put(VOICE_VERSION)
            .put(secs.coerceIn(1, 255).toByte())
            .put(amr).array()
    class Voice(val secs: Int, val amr: ByteArray)
    fun parseVoice(payload: ByteArray): Voice? {
        if (payload.size < 5 || payload[0] != VOICE_MAGIC0
            || payload[1] != VOICE_MAGIC1 || payload[2] != VOICE_VERSION) return null
        // Masking with 0xff reads the seconds as unsigned, so a stored 200 (signed -56) comes back
        // as 200.
        return Voice(payload[3].toInt() and 0xff, payload.copyOfRange(4, payload.size))
    }

    // --- helpers ---------------------------------------------------------------
    fun clampText(text: String): String {
        val t = text.trim()
        // Trims first, then keeps at most 500 UTF-16 chars.
        return if (t.length > 500) t.substring(0, 500) else t
    }

    private fun sanitizeName(name: String): String {
        val s = name.replace("\n", " ").replace("\r", " ").trim()
        // Line breaks become spaces. A name that ends up blank becomes "Anónimo", and any other
        // name is cut to 24 chars.
        return if (s.isEmpty()) "Anónimo" else s.take(24)
    }

    /**
     * Each byte becomes two lowercase hex digits, for example 0x0A gives "0a".
     */
    fun toHex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }
}
