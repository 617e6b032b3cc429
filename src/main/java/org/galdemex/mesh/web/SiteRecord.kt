/*
 * Holds one decoded site record and derives views from it, such as the deleted flag, hex forms of
 * the author key and an author-scoped key.
 */
package org.galdemex.mesh.web

import org.galdemex.mesh.crypto.Identity
import org.galdemex.mesh.data.AppProtocol

class SiteRecord(
    val authorKey: ByteArray,
    val siteId: String,
    val version: Int,
    val flags: Int,
    val category: Int,
    val timestamp: Long,
    val title: String,
    val authorName: String,
    val body: String,
    val signature: ByteArray,
    val raw: ByteArray
) {
    /**
     * Only bit 0 of flags is read here.
     */
    val deleted: Boolean get() = (flags and 1) != 0
    val authorHex: String by lazy { AppProtocol.toHex(authorKey) }
    val authorShortHex: String by lazy { AppProtocol.toHex(Identity.shortIdOf(authorKey)) }
    /** Stable, author-scoped id: `<authorHex>:<siteId>`. */
    val key: String get() = "$authorHex:$siteId"
    val fingerprint: String by lazy { Identity.fingerprintOf(authorKey) }
}
