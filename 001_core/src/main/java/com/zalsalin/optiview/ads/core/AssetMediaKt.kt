/*
 * Turns an asset's type, mediaType and mimeType hints into an AssetMedia holding a kind, a format,
 * a source and an issue. resolveAssetMedia normalizes and aliases the MIME string, looks it up in
 * fixed sets and falls back to the video/ or image/ prefix. resolveMedia and isImage apply it to
 * one Asset, and collectAssetMediaIssues runs it over every asset in a manifest.
 */
package com.zalsalin.optiview.ads.core

import java.util.Locale

/**
 * Derives the runtime media kind, concrete format, and diagnostics for an [Asset].
 *
 * `Asset.mimeType` is the preferred hint. For VAST assets media parsing is skipped and the
 * MIME type is only checked to be an XML type. The separate `Asset.mediaType` hint is used as
 * fallback metadata when no MIME type is given or it yields no concrete kind.
 *
 * When both hints are known and disagree, `mimeType` wins and the issue is explicit.
 * [AssetMedia.mimeType] is populated only for recognized formats.
 */
public fun resolveAssetMedia(type: Any?, mediaType: Any?, mimeType: Any?): AssetMedia {
    // Normalizing comes before aliasing, for example "IMAGE/JPG; q=1" becomes "image/jpg" and then
    // "image/jpeg".
    val normalizedMimeType = normalizeMimeType(mimeType)?.let { MIME_TYPE_ALIASES[it] ?: it }
    // Only the exact lowercase strings "video" and "image" count; any other value, including a
    // non-string, gives null.
    val declaredKind = when (mediaType) {
        "video" -> AssetMediaKind.VIDEO
        "image" -> AssetMediaKind.IMAGE
        else -> null
    }
    // This is non-null only when the MIME type is in one of the fixed sets, and it pairs a kind
    // with a format.
    val parsedMedia = normalizedMimeType?.let { concreteMimeType ->
        when (concreteMimeType) {
            in PROGRESSIVE_VIDEO_TYPES -> AssetMediaKind.VIDEO to AssetMediaFormat.PROGRESSIVE
            in HLS_TYPES -> AssetMediaKind.VIDEO to AssetMediaFormat.HLS
            in DASH_TYPES -> AssetMediaKind.VIDEO to AssetMediaFormat.DASH
            in ANIMATABLE_IMAGE_TYPES -> AssetMediaKind.IMAGE to AssetMediaFormat.ANIMATABLE
            in STILL_IMAGE_TYPES -> AssetMediaKind.IMAGE to AssetMediaFormat.STILL
            else -> null
        }
    }
    // The prefix fallback gives a kind but no format, for example "video/x-flv" becomes VIDEO.
    val inferredKind = parsedMedia?.first ?: normalizedMimeType?.let { concreteMimeType ->
        when {
            concreteMimeType.startsWith("video/") -> AssetMediaKind.VIDEO
            concreteMimeType.startsWith("image/") -> AssetMediaKind.IMAGE
            else -> null
        }
    }

    if (normalizedMimeType == null) {
        return AssetMedia(
            kind = declaredKind,
            format = null,
            mimeType = null,
            source = if (declaredKind != null) AssetMediaSource.MEDIA_TYPE else null,
            issue = null,
        )
    }

    // A vast asset with no usable MIME type has already returned with no issue;
    // "application/dash+xml" is not in XML_TYPES and yields MIME_TYPE_UNKNOWN here.
    if (type == "vast") {
        return AssetMedia(
            kind = declaredKind,
            format = null,
            mimeType = null,
            source = if (declaredKind != null) AssetMediaSource.MEDIA_TYPE else null,
            issue = if (normalizedMimeType in XML_TYPES) null else AssetMediaIssue.MIME_TYPE_UNKNOWN,
        )
    }

    // For example "application/json" gives no kind, so the declared kind is kept and the issue is
    // MIME_TYPE_UNKNOWN.
    if (inferredKind == null) {
        return AssetMedia(
            kind = declaredKind,
            format = null,
            mimeType = null,
            source = if (declaredKind != null) AssetMediaSource.MEDIA_TYPE else null,
            issue = AssetMediaIssue.MIME_TYPE_UNKNOWN,
        )
    }

    // A mismatch outranks an unsupported image, so mediaType "video" with "image/bmp" reports
    // MEDIA_TYPE_MISMATCH. An unlisted video/ type gets no issue.
    val issue = when {
        declaredKind != null && declaredKind != inferredKind -> AssetMediaIssue.MEDIA_TYPE_MISMATCH
        parsedMedia == null && inferredKind == AssetMediaKind.IMAGE -> AssetMediaIssue.IMAGE_TYPE_UNSUPPORTED
        else -> null
    }
    // Past this point the kind always comes from the MIME type, even when it contradicts
    // mediaType.
    return AssetMedia(
        kind = inferredKind,
        format = parsedMedia?.second,
        mimeType = normalizedMimeType.takeIf { parsedMedia != null },
        source = AssetMediaSource.MIME_TYPE,
        issue = issue,
    )
}

/** Resolves this asset's media metadata from its `type`, optional `mediaType`, and `mimeType`. */
public fun Asset.resolveMedia(): AssetMedia = resolveAssetMedia(
    type = type,
    mediaType = mediaType,
    mimeType = mimeType,
)

/** Returns true only when the resolved asset kind is an image. */
public fun Asset.isImage(): Boolean = resolveMedia().kind == AssetMediaKind.IMAGE

/** Extracts de-duplicated asset MIME/media-resolution diagnostics from a manifest graph. */
fun collectAssetMediaIssues(manifest: BreakManifest): List<AssetMediaIssueReport> {
    val reports = mutableListOf<AssetMediaIssueReport>()
    val seen = mutableSetOf<String>()

    fun add(asset: Asset?) {
        if (asset == null) return
        // The report keeps this raw string, not the normalized one.
        val mimeType = asset.mimeType ?: return
        val media = asset.resolveMedia()
        val issue = media.issue ?: return
        // The raw MIME type is part of the key, so "image/JPG" and "image/jpg" on the same asset
        // give two reports. An asset repeated across variants reports once.
        val key = "${issue.code}|${asset.id}|$mimeType"
        if (seen.add(key)) {
            reports += AssetMediaIssueReport(
                code = issue.code,
                assetId = asset.id,
                mimeType = mimeType,
                mediaType = asset.mediaType,
                kind = media.kind,
            )
        }
    }

    // Reports follow the order of breaks, then variants, then each asset followed by its
    // companion, with the slate last.
    manifest.breaks.flatMap { it.variants }.flatMap { it.assets }.forEach { asset ->
        add(asset)
        add(asset.companion)
    }
    add(manifest.slate?.asset)
    return reports
}

/** Lower-cases a MIME string without parameters; null for non-strings and blank values. */
public fun normalizeMimeType(value: Any?): String? = (value as? String)
    ?.substringBefore(';')
    ?.trim()
    ?.lowercase(Locale.ROOT)
    ?.takeIf { it.isNotEmpty() }

/**
 * These sets are matched against normalized lowercase strings, so every entry must be lowercase.
 */
private val PROGRESSIVE_VIDEO_TYPES = setOf(
    "video/mp4",
    "video/x-m4v",
    "video/webm",
    "video/ogg",
    "video/quicktime",
)

private val HLS_TYPES = setOf(
    "application/x-mpegurl",
    "application/vnd.apple.mpegurl",
    "audio/mpegurl",
    "audio/x-mpegurl",
)

private val DASH_TYPES = setOf("application/dash+xml")
private val ANIMATABLE_IMAGE_TYPES = setOf("image/gif", "image/webp")
private val STILL_IMAGE_TYPES = setOf("image/png", "image/jpeg", "image/svg+xml")
private val XML_TYPES = setOf("application/xml", "text/xml")

/**
 * Aliases are applied after normalization and before the set lookups.
 */
private val MIME_TYPE_ALIASES = mapOf(
    "image/jpg" to "image/jpeg",
)
