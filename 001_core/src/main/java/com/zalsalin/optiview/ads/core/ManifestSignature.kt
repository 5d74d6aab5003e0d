/*
 * Checks a detached JWS taken from a response header against the raw body bytes and a list of
 * trusted keys. It returns Valid with the matching key id, or Invalid with a short reason code.
 * The signature is split into three parts and strictly decoded, then the protected header is
 * parsed and checked. Its kid selects a key, and the signature is verified over the encoded
 * header, a dot and the body. Checks run in a fixed order, so the first one that fails decides the
 * reason.
 */
package com.zalsalin.optiview.ads.core

import java.util.Base64

// Response header that carries the manifest JWS.
const val MANIFEST_SIGNATURE_HEADER = "X-Manifest-Signature"

// The only critical header we support is the unencoded-payload (`b64`) parameter.
private val supportedCriticalHeaders = setOf("b64")

// Unpadded base64url only; padded input is rejected.
private val base64UrlPattern = Regex("^[A-Za-z0-9_-]+$")

/**
 * Returns null instead of throwing, both for empty or non-alphabet input and for lengths the
 * decoder rejects.
 */
fun base64UrlDecodeStrict(value: String): ByteArray? {
    if (value.isEmpty() || !base64UrlPattern.matches(value)) return null
    return try {
        Base64.getUrlDecoder().decode(value)
    } catch (e: IllegalArgumentException) {
        null
    }
}

/**
 * Verify the manifest signature against [trustedKeys]. The protected header must use `alg`
 * EdDSA and the unencoded payload mode (`b64` false and listed in `crit`); the signing input
 * is `BASE64URL(header) || "." || raw-payload`.
 */
@OptiViewInternalApi
fun verifyManifestSignature(
    signatureHeader: String?,
    bodyBytes: ByteArray,
    trustedKeys: List<ManifestSignatureKey>,
): ManifestSignatureResult {
    val raw = signatureHeader?.trim()?.takeIf { it.isNotEmpty() }
        ?: return ManifestSignatureResult.Invalid("missing-header")
    val parts = raw.split(".")
    // The unencoded-payload serialization still has three dot-separated parts; payload is empty.
    if (parts.size != 3 || parts[1].isNotEmpty()) {
        return ManifestSignatureResult.Invalid("malformed-jws")
    }
    val headerB64 = parts[0]
    val headerBytes = base64UrlDecodeStrict(headerB64)
    val signature = base64UrlDecodeStrict(parts[2])
    // Ed25519 signatures are always 64 bytes, so any other length is rejected before the header is
    // parsed.
    if (headerBytes == null || signature == null || signature.size != 64) {
        return ManifestSignatureResult.Invalid("malformed-jws")
    }
    val headerJson = headerBytes.toString(Charsets.UTF_8)
    val parser = JsonParser(headerJson)
    val header = try {
        val value = parser.parseValue()
        parser.skipWhitespace()
        // Anything left after the JSON value makes the header invalid.
        if (parser.position >= headerJson.length) value as? Map<*, *> else null
    } catch (e: IllegalArgumentException) {
        null
    } ?: return ManifestSignatureResult.Invalid("invalid-protected-header")
    if (header["alg"] != "EdDSA") {
        return ManifestSignatureResult.Invalid("unsupported-alg")
    }
    val crit = header["crit"]
    if (crit !is List<*> || !crit.contains("b64") || header["b64"] != false) {
        return ManifestSignatureResult.Invalid("invalid-b64")
    }
    // Every crit entry must be a string from the supported set, so an unrecognised critical
    // parameter fails instead of being ignored.
    if (crit.any { it !is String || it !in supportedCriticalHeaders }) {
        return ManifestSignatureResult.Invalid("unknown-critical")
    }
    val kid = header["kid"] as? String ?: return ManifestSignatureResult.Invalid("invalid-protected-header")
    // If kids repeat, the first matching key in list order is used.
    val key = trustedKeys.firstOrNull { it.kid == kid }
        ?: return ManifestSignatureResult.Invalid("unknown-kid")
    // Uses the header segment exactly as received rather than re-encoding the parsed JSON, and
    // appends the body bytes unencoded, as the unencoded-payload mode requires.
    val signingInput = "$headerB64.".toByteArray(Charsets.US_ASCII) + bodyBytes
    if (!Ed25519.verify(signingInput, signature, key.publicKey)) {
        return ManifestSignatureResult.Invalid("signature-mismatch")
    }
    return ManifestSignatureResult.Valid(kid)
}
