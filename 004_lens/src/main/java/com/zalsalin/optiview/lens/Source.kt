/*
 * Derives the content id, streaming format and hostname reported for a player source.
 * sourceContext reads the URL once: the HOST regex picks out the hostname, the credential-free
 * path without query is coerced to printable ASCII as a fallback content id, and the format comes
 * from the MIME type, or from the URL suffix when no MIME type is set.
 */
package com.zalsalin.optiview.lens

/** The authority of a generic URL (scheme, optional userinfo, host); any scheme. */
private val HOST: Regex = Regex(
    """^[a-z][a-z\d+.-]*://(?:[^/?#]*@)?(\[[^\]]*\]|[^/?#:@]+)""", RegexOption.IGNORE_CASE
)

/** Printable-ASCII coercion for media-derived ids / paths / URLs. */
private val PRINTABLE: Regex = Regex("^[\\x20-\\x7E]+$")

/** Scheme plus userinfo, for stripping credentials from a URL. */
private val USER_INFO: Regex = Regex("""^([a-z][a-z\d+.-]*://)[^/]*@""", RegexOption.IGNORE_CASE)

/** A Smooth Streaming manifest path. */
private val SMOOTH_MANIFEST: Regex = Regex("""\.ism[lc]?/manifest\z""")

/**
 * Keeps the text before the first '?' or '#', so "a/b.m3u8?x#y" gives "a/b.m3u8".
 */
private fun String.withoutQuery(): String = split('?', '#')[0]

/**
 * The streaming format, derived from the MIME type. Unlabelled sources fall back
 * to the URL path without query or fragment (d/h/s).
 */
private fun streamingFormat(source: LensPlayerSource): StreamFormat? {
    // Checks run in order, and any non-empty MIME type that matches none of them gives OTHER
    // without looking at the URL.
    val mime = source.mimeType.orEmpty().lowercase()
    return when {
        mime.contains("mpegurl") -> StreamFormat.HLS
        mime.contains("dash+xml") -> StreamFormat.MPEG_DASH
        mime.contains("vnd.ms-sstr") -> StreamFormat.SMOOTH_STREAMING
        mime.contains("hesp") -> StreamFormat.HESP
        mime.isNotEmpty() -> StreamFormat.OTHER
        else -> {
            val noQuery: String = source.url.orEmpty().withoutQuery().lowercase()
            when {
                noQuery.endsWith(".m3u8") -> StreamFormat.HLS
                noQuery.endsWith(".mpd") -> StreamFormat.MPEG_DASH
                // The input is already lowercased, so "/v.ISML/Manifest" matches as
                // "/v.isml/manifest".
                noQuery.contains(SMOOTH_MANIFEST) -> StreamFormat.SMOOTH_STREAMING
                else -> null // unknown
            }
        }
    }
}

/**
 * Coerces a path or URL to printable ASCII: printable ASCII passes; each other UTF-8
 * byte -> %XX; an unpaired surrogate -> %EF%BF%BD, but a proper surrogate pair stays one
 * non-ASCII code point and percent-encodes as its UTF-8 bytes.
 */
private fun printable(path: String): String = buildString {
    var i = 0
    while (i < path.length) {
        val cp = path.codePointAt(i)
        val next = i + Character.charCount(cp)
        when {
            // Example: "é" (U+00E9) is not printable, so it falls through to the else branch and
            // becomes "%C3%A9".
            cp in 0x20..0x7e -> append(cp.toChar())
            // codePointAt joins a valid pair into one code point above 0xFFFF, so only a lone
            // surrogate lands in this range.
            cp in 0xd800..0xdfff -> append("%EF%BF%BD")
            else -> for (b in path.substring(i, next).toByteArray(Charsets.UTF_8)) append("%%%02X".format(b.toInt() and 0xff))
        }
        // Advances by two chars after a surrogate pair and by one otherwise.
        i = next
    }
}

/**
 * Derives the lens source context. The content id is the source's checked content id;
 * when none is given and this is not a [continuation], it is derived from the printable
 * URL without query, fragment or userinfo. The streaming format is always freshly derived.
 */
fun sourceContext(
    source: LensPlayerSource,
    continuation: Boolean = false,
): SourceContext {
    val url = source.url.orEmpty()
    val hostname: String? = HOST.find(url)?.groupValues?.get(1)
        ?.lowercase()
        ?.takeIf { it.length <= 128 }
        ?.takeIf { PRINTABLE.matches(it) }
    // Strip any userinfo (credentials).
    val noQuery = url.withoutQuery().replace(USER_INFO, "$1")
    val printablePath = printable(noQuery)
    val derivedCid = if (printablePath.isNotEmpty()) takeUnits(printablePath, 128) else null
    val declaredCid = source.contentId?.let { checkedContentId(it, false) }
    // A continuation never falls back to the URL-derived id, so with no source contentId it is
    // null.
    val contentId = if (continuation) declaredCid else declaredCid ?: derivedCid
    val streamingFormat = streamingFormat(source)
    return SourceContext(contentId, streamingFormat, hostname)
}

/** A source that carries a url or content-id, else null. */
fun usableSource(source: LensPlayerSource?): LensPlayerSource? =
    source?.takeIf { !it.url.isNullOrEmpty() || !it.contentId.isNullOrEmpty() }

/** Two sources are the same when both their url and their content-id are equal. */
fun sameSource(a: LensPlayerSource?, b: LensPlayerSource?): Boolean =
    a?.url == b?.url && a?.contentId == b?.contentId
