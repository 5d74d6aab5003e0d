/*
 * Pairs a key id with raw public key bytes and overrides equality and hashing so that the key
 * bytes are compared by content.
 */
package com.zalsalin.optiview.ads.core

/**
 * A trusted Ed25519 signing key, used to verify manifest signatures.
 */
data class ManifestSignatureKey(
    /** The `kid` (key identifier) that identifies this key. */
    val kid: String,
    /** The raw Ed25519 public key. */
    val publicKey: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ManifestSignatureKey) return false
        // Default data-class equality would compare the array references, not the bytes.
        return kid == other.kid && publicKey.contentEquals(other.publicKey)
    }

    override fun hashCode(): Int = 31 * kid.hashCode() + publicKey.contentHashCode()
}
