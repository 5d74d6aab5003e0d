/*
 * Raw manifest response: the body bytes and the X-Manifest-Signature header, if any.
 */
package com.zalsalin.optiview.ads.sdk

internal class FetchedManifest(
    val body: ByteArray,
    val signatureHeader: String?,
)
