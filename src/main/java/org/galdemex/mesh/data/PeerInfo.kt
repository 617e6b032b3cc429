/*
 * Holds one peer's identity and key bytes; only lastSeen can change after creation.
 */
package org.galdemex.mesh.data

data class PeerInfo(
    val shortHex: String,
    val name: String,
    val signKey: ByteArray,
    val agreeKey: ByteArray,
    val fingerprint: String,
    var lastSeen: Long,
)
