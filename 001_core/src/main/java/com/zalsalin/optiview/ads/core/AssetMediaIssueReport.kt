/*
 * Builds a readable message and a structured map from one asset's MIME type finding. The message
 * picks its ending by matching code against AssetMediaIssue codes, and the context repeats the
 * fields with kind reduced to its value.
 */
package com.zalsalin.optiview.ads.core

/**
 * A resolution finding anchored to the declaring asset.
 *
 * @property code The machine code.
 * @property assetId The asset whose `mimeType` triggered the issue.
 * @property mimeType The `mimeType` the asset declared.
 * @property mediaType The `mediaType` it conflicted with, when applicable.
 * @property kind The kind the asset plays as.
 */
data class AssetMediaIssueReport(
    val code: String,
    val assetId: String,
    val mimeType: String,
    val mediaType: String?,
    val kind: AssetMediaKind?
) {
    /** A readable explanation of the issue. */
    val message: String
        get() {
            // Any code other than the two matched below falls to the generic ending.
            val tail = when (code) {
                AssetMediaIssue.MEDIA_TYPE_MISMATCH.code ->
                    " but mediaType $mediaType; it plays as ${kind?.value}."
                AssetMediaIssue.IMAGE_TYPE_UNSUPPORTED.code ->
                    ", which is not an image type the SDK handles; the file decides its format."
                else ->
                    ", which is not recognised for its asset type; mediaType and the URL or file decide instead."
            }
            // For example, assetId "a1" with mimeType "image/x" and the unsupported-image code
            // reads "Asset a1 declares mimeType image/x, which is not an image type…".
            return "Asset $assetId declares mimeType $mimeType$tail"
        }

    /** The structured form of this report. */
    val context: Map<String, Any?>
        get() = mapOf(
            "code" to code,
            "assetId" to assetId,
            "mimeType" to mimeType,
            "mediaType" to mediaType,
            "kind" to kind?.value
        )
}
