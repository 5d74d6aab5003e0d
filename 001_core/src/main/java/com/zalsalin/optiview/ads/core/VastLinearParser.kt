/*
 * Extracts the first progressive MP4 media URL from VAST XML text using regular expressions rather
 * than an XML parser, then collects the click-through and impression URLs. A MediaFile qualifies
 * only if it has a delivery attribute containing progressive, a type starting with video/mp4, and
 * a non-empty body. Without such a file the whole parse yields null.
 */
package com.zalsalin.optiview.ads.core

@OptiViewInternalApi
object VastLinearParser {
    private val mediaFilePattern = Regex("<MediaFile\\b([^>]*)>([\\s\\S]*?)</MediaFile>", RegexOption.IGNORE_CASE)
    private val deliveryPattern = Regex("delivery\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    private val typePattern = Regex("type\\s*=\\s*[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
    private val progressivePattern = Regex("progressive", RegexOption.IGNORE_CASE)
    /**
     * The word boundary accepts "video/mp4" and "video/mp4; codecs=x" but rejects "video/mp4v".
     */
    private val mp4TypePattern = Regex("^video/mp4\\b", RegexOption.IGNORE_CASE)
    private val clickThroughPattern = Regex("<ClickThrough\\b[^>]*>([\\s\\S]*?)</ClickThrough>", RegexOption.IGNORE_CASE)
    private val impressionPattern = Regex("<Impression\\b[^>]*>([\\s\\S]*?)</Impression>", RegexOption.IGNORE_CASE)
    private val cdataPattern = Regex("<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>")
    /**
     * If a CDATA section appears anywhere in the text, only its trimmed content is kept; otherwise
     * the whole text is trimmed.
     */
    private fun stripCdata(s: String) = cdataPattern.find(s)?.groupValues?.get(1)?.trim() ?: s.trim()
    private fun extractGroupText(result: MatchResult) = stripCdata(result.groupValues[1])

    fun parseLinearMediaFile(xml: String?): VastLinearMediaFile? {
        if (xml.isNullOrEmpty()) return null

        var mediaUrl = ""
        for (m in mediaFilePattern.findAll(xml)) {
            val attrs = m.groupValues[1]
            // MediaFiles with no delivery attribute are skipped.
            val delivery = deliveryPattern.find(attrs)?.groupValues?.get(1) ?: continue
            if (!progressivePattern.containsMatchIn(delivery)) continue

            val type = typePattern.find(attrs)?.groupValues?.get(1)?.trim()
            val url = stripCdata(m.groupValues[2])
            if (type != null && mp4TypePattern.containsMatchIn(type) && url.isNotEmpty()) {
                mediaUrl = url
                break
            }
        }
        if (mediaUrl.isEmpty()) return null

        // This searches the whole document, not just the chosen MediaFile, and keeps only the
        // first ClickThrough.
        val clickThroughUrl = clickThroughPattern.find(xml)?.let {
            stripCdata(it.groupValues[1]).takeIf(String::isNotEmpty)
        }

        // Impressions that are empty after trimming are dropped, and document order is kept.
        val impressions = impressionPattern.findAll(xml)
            .map(::extractGroupText)
            .filter(String::isNotEmpty)
            .toList()

        return VastLinearMediaFile(
            mediaUrl,
            clickThroughUrl,
            impressions,
        )
    }
}
