/*
 * Extracts the first image companion from raw VAST text by using regex matching, not an XML parse.
 * Each Companion body is searched for its StaticResource, and the click-through and creativeView
 * patterns run only within that same body. unwrapCdata strips CDATA wrappers and whitespace from
 * every extracted value.
 */
package com.zalsalin.optiview.ads.core

/**
 * Pure parser for companion elements in a VAST document.
 *
 * Reads the first `<Companion>` with an image static resource, together with
 * its CompanionClickThrough and creativeView tracking URLs.
 */
@OptiViewInternalApi
public object VastCompanionParser {

    /** Elements are matched case-insensitively. */
    private val companionPattern =
        "<Companion\\b[^>]*>([\\s\\S]*?)</Companion>".toRegex(RegexOption.IGNORE_CASE)
    /**
     * The word boundary after each tag name keeps longer names such as CompanionAds or
     * CompanionClickThrough from matching these patterns. Each lazy body stops at the first
     * closing tag.
     */
    private val staticResourcePattern =
        "<StaticResource\\b([^>]*)>([\\s\\S]*?)</StaticResource>".toRegex(RegexOption.IGNORE_CASE)
    /**
     * The creativeType attribute may use single or double quotes and may have spaces around the
     * equals sign.
     */
    private val creativeTypePattern =
        "creativeType\\s*=\\s*[\"']([^\"']+)[\"']".toRegex(RegexOption.IGNORE_CASE)
    private val imagePrefixPattern = "^image/".toRegex(RegexOption.IGNORE_CASE)

    /** CompanionClickThrough - the companion's own click-through. */
    private val clickThroughPattern =
        "<CompanionClickThrough\\b[^>]*>([\\s\\S]*?)</CompanionClickThrough>".toRegex(RegexOption.IGNORE_CASE)
    /** `<Tracking event="creativeView">` nested in a Companion - its impressions. */
    private val creativeViewPattern =
        "<Tracking\\b[^>]*\\bevent\\s*=\\s*[\"']creativeView[\"'][^>]*>([\\s\\S]*?)</Tracking>"
            .toRegex(RegexOption.IGNORE_CASE)

    /** A `<![CDATA[...]]>` block; its body is taken as-is. */
    private val cdataPattern = "<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>".toRegex()

    /** Unwrap an element's text: an embedded CDATA block if present,
     *  else the text verbatim; either way trimmed of surrounding whitespace. */
    private fun unwrapCdata(s: String): String =
        (cdataPattern.find(s)?.groupValues?.get(1) ?: s).trim()

    /** Unwrap a `<Tracking>` match: the CDATA/plain body of its first group. */
    private fun trackingUrl(m: MatchResult): String = unwrapCdata(m.groupValues[1])

    /**
     * Parse [xml] for the first static image companion. Returns null
     * when [xml] is null, empty, or carries no static image companion.
     */
    public fun parseCompanionImage(xml: String?): VastCompanionImage? {
        if (xml.isNullOrEmpty()) return null

        // Companions are tried in document order. One that fails any check below is skipped rather
        // than ending the search.
        for (companion in companionPattern.findAll(xml)) {
            val body = companion.groupValues[1]
            val staticMatch = staticResourcePattern.find(body) ?: continue
            val attrs = staticMatch.groupValues[1]
            val creativeType = creativeTypePattern.find(attrs)?.groupValues?.get(1)
            // A missing creativeType attribute counts as non-image. For example, image/png passes,
            // while application/x-javascript does not.
            if (creativeType == null || !imagePrefixPattern.containsMatchIn(creativeType)) continue
            val imageUrl = unwrapCdata(staticMatch.groupValues[2])
            // An empty or whitespace-only resource, including an empty CDATA block, is skipped.
            if (imageUrl.isEmpty()) continue
            // An empty click-through becomes null, so callers never see an empty string.
            val clickThrough = clickThroughPattern.find(body)
                ?.let { unwrapCdata(it.groupValues[1]) }
                ?.takeIf { it.isNotEmpty() }
            // Empty tracking bodies are dropped, so the list may end up empty.
            val impressions = creativeViewPattern.findAll(body)
                .map { trackingUrl(it) }
                .filter { it.isNotEmpty() }
                .toList()
            // Later companions are never read once one qualifies.
            return VastCompanionImage(imageUrl, clickThrough, impressions)
        }

        return null
    }
}
