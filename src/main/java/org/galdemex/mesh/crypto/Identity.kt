/*
 * Holds a device's long-term keys and the primitives built on them. An Ed25519 key pair signs and
 * verifies, and an X25519 key pair derived from the same 32-byte seed produces per-peer AES keys
 * through ECDH and HKDF-SHA256. Only the Ed25519 seed is stored, Base64-encoded in private
 * SharedPreferences, and fromSeed rebuilds both pairs from it. loadOrCreate is the entry point,
 * while encrypt, decrypt, verify and the hashing helpers are static and need no instance.
 */
package org.galdemex.mesh.crypto

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Long-term device identity:
 *  - Ed25519 signing key and X25519 agreement key (direct messages).
 *    Both derive from one 32-byte seed.
 *  - X25519 ECDH + HKDF for a DM session key; AES-GCM for encryption.
 */
class Identity private constructor(
    private val edPriv: Ed25519PrivateKeyParameters,
    val edPub: Ed25519PublicKeyParameters,
    private val xPriv: X25519PrivateKeyParameters,
    val xPub: X25519PublicKeyParameters,
) {
    val signPublicKey: ByteArray get() = edPub.encoded       // 32 bytes
    val agreePublicKey: ByteArray get() = xPub.encoded       // 32 bytes
    /**
     * Computed lazily because it depends only on the unchanging signing key.
     */
    val shortId: ByteArray by lazy { shortIdOf(signPublicKey) } // 6 bytes
    val fingerprint: String by lazy { fingerprintOf(signPublicKey) } // 8 groups of 4 hex chars

    fun sign(data: ByteArray): ByteArray {
        // A new signer is created on each call, so concurrent calls share no signer state.
        val s = Ed25519Signer()
        s.init(true, edPriv)
        s.update(data, 0, data.size)
        return s.generateSignature()          // 64 bytes
    }

    /** ECDH shared point with a peer's agreement key, run through HKDF to 32 bytes. */
    fun sharedKey(otherAgreePub: ByteArray): ByteArray {
        val agreement = X25519Agreement()
        agreement.init(xPriv)
        val shared = ByteArray(agreement.agreementSize)
        // Reads 32 bytes from offset 0 of the peer key, so a shorter array throws here.
        agreement.calculateAgreement(X25519PublicKeyParameters(otherAgreePub, 0), shared, 0)
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        // No salt is given, and the info label is different from the one fromSeed uses, so this DM
        // key and the derived X25519 key never share HKDF output; both peers get the same 32 bytes
        // because ECDH is symmetric.
        hkdf.init(HKDFParameters(shared, null, HKDF_INFO))
        val key = ByteArray(32)
        hkdf.generateBytes(key, 0, 32)
        return key
    }

    fun save(ctx: Context) {
        // The encoded Ed25519 private key is the 32-byte seed, so the X25519 key is never stored
        // and fromSeed derives it again.
        val seed = edPriv.encoded
        prefs(ctx).edit().putString(KEY_SEED, Base64.encodeToString(seed, Base64.NO_WRAP)).apply()
    }

    companion object {
        private const val PREFS = "galdemex_id"
        private const val KEY_SEED = "seed"
        /**
         * One shared generator supplies both the identity seeds and the AES-GCM IVs.
         */
        private val rng = SecureRandom()
        private val HKDF_INFO = "galdemex-dm-v1".toByteArray()

        private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun shortIdOf(signPublicKey: ByteArray): ByteArray {
            val digest = SHA256Digest()
            digest.update(signPublicKey, 0, signPublicKey.size)
            val d = ByteArray(digest.digestSize)
            digest.doFinal(d, 0)
            // The short id is the first 6 of the 32 digest bytes.
            return d.copyOf(6)
        }

        fun fingerprintOf(signPublicKey: ByteArray): String {
            val digest = SHA256Digest()
            digest.update(signPublicKey, 0, signPublicKey.size)
            val d = ByteArray(digest.digestSize)
            digest.doFinal(d, 0)
            return buildString {
                for (i in 0 until 8) {
                    if (i > 0) append(' ')
                    // Each group formats two digest bytes as uppercase hex, so bytes 0xAB and 0x01
                    // give "AB01"; eight groups cover the first 16 bytes.
                    append("%02X%02X".format(d[2 * i], d[2 * i + 1]))
                }
            }
        }

        /** Build an identity from a 32-byte Ed25519 seed (also re-derives the X25519 key). */
        internal fun fromSeed(seed: ByteArray): Identity {
            // The seed must hold at least 32 bytes from offset 0, or construction throws.
            val edPriv = Ed25519PrivateKeyParameters(seed, 0)
            val edPub = edPriv.generatePublicKey()
            // X25519 key derived from the Ed25519 seed, so one seed restores both keys.
            val xSeed = HKDFBytesGenerator(SHA256Digest()).also {
                // The HKDF input is the Ed25519 seed with its own info label, so the same seed
                // always yields the same X25519 private key.
                it.init(HKDFParameters(seed, null, "galdemex-x25519-v1".toByteArray()))
            }
            val xBytes = ByteArray(32).also { xSeed.generateBytes(it, 0, 32) }
            val xPriv = X25519PrivateKeyParameters(xBytes, 0)
            return Identity(edPriv, edPub, xPriv, xPriv.generatePublicKey())
        }

        /** Load the saved identity, or generate and persist a fresh one (seed only). */
        fun loadOrCreate(ctx: Context): Identity {
            val saved = prefs(ctx).getString(KEY_SEED, null)
            return if (saved != null) {
                try {
                    fromSeed(Base64.decode(saved, Base64.NO_WRAP))
                } catch (e: Exception) {
                    // Stored data that fails Base64 decoding or key construction is replaced by a
                    // new identity, and newIdentity overwrites the stored seed.
                    newIdentity(ctx)
                }
            } else newIdentity(ctx)
        }

        private fun newIdentity(ctx: Context): Identity {
            val seed = ByteArray(32).also { rng.nextBytes(it) }
            return fromSeed(seed).also { it.save(ctx) }
        }

        // ---- static crypto helpers ----

        fun verify(signPublicKey: ByteArray, data: ByteArray, signature: ByteArray): Boolean {
            return try {
                val v = Ed25519Signer()
                // A malformed key or signature throws inside the try and is reported as false, not
                // as an exception.
                v.init(false, Ed25519PublicKeyParameters(signPublicKey, 0))
                v.update(data, 0, data.size)
                v.verifySignature(signature)
            } catch (e: Exception) { false }
        }

        /** AES-GCM: returns [12-byte IV][ciphertext+16-byte tag]. */
        fun encrypt(key: ByteArray, plaintext: ByteArray): ByteArray {
            // A new random 12-byte IV for each call keeps IVs from repeating under the same key;
            // the output is 28 bytes longer than the plaintext, so 10 bytes become 38.
            val iv = ByteArray(12).also { rng.nextBytes(it) }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            return iv + c.doFinal(plaintext)
        }

        fun decrypt(key: ByteArray, blob: ByteArray): ByteArray? = try {
            // 28 is the 12-byte IV plus the 16-byte tag, the size of an encrypted empty plaintext;
            // a wrong key or a changed byte fails the tag check in doFinal and also returns null.
            if (blob.size < 28) null
            else {
                val iv = blob.copyOfRange(0, 12)
                val ct = blob.copyOfRange(12, blob.size)
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
                c.doFinal(ct)
            }
        } catch (e: Exception) { null }
    }
}
