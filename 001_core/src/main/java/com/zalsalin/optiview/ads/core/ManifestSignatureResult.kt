package com.zalsalin.optiview.ads.core

/**
 * Result of checking the manifest signature.
 */
@OptiViewInternalApi
sealed class ManifestSignatureResult {
    /** The manifest is signed and the signature checked out against the trusted key. */
    data class Valid(val kid: String) : ManifestSignatureResult()

    /** The manifest failed verification. */
    data class Invalid(val reason: String) : ManifestSignatureResult()
}
