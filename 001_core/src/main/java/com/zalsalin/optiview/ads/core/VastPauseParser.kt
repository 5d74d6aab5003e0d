/*
 * Picks one pause-ad creative out of VAST XML, following wrapper chains to reach it. Parsing tries
 * NonLinear elements first, then Companion images, then a Linear media file. Every path ends in
 * createCreative, which gathers the click-through, impression, click, close and video tracking
 * around the chosen element. Resolving fetches wrapper documents through the supplied function,
 * then prepends each wrapper's tracking to the inline creative.
 */
package com.zalsalin.optiview.ads.core

import java.util.concurrent.CancellationException

@OptiViewInternalApi
object VastPauseParser {
    /**
     * Returns the first NonLinear with a usable source, else falls back to companion then linear
     * parsing; null input or no match gives null.
     */
    fun parsePauseCreative(xml: String?): VastPauseCreative? {
        if (xml == null) return null
        // Within one NonLinear, a StaticResource source wins over a MediaFile source.
        PauseVastXml.elements(xml, "NonLinear").forEach { nonLinear ->
            val source = staticResourceSource(nonLinear.body) ?: mediaFileSource(nonLinear.body)
            if (source != null) {
                return createCreative(
                    source = source,
                    localXml = nonLinear.body,
                    xml = xml,
                    clickTag = "NonLinearClick",
                    fallbackOffset = nonLinear.range.first
                )
            }
        }
        return parseCompanionCreative(xml) ?: parseLinearCreative(xml)
    }

    /**
     * Ends with a creative and a null reason, or a null creative and one of no-creative,
     * wrapper-depth-exceeded or fetch-failed.
     */
    suspend fun resolvePauseCreative(
        xml: String?,
        fetchXml: suspend (String) -> String
    ): VastPauseResult {
        var currentXml = xml.orEmpty()
        val wrappers = mutableListOf<String>()
        var result: VastPauseCreative? = null
        var reason: String? = null

        // Follow the wrapper chain, at most five wrappers deep.
        while (result == null && reason == null) {
            val wrapper = PauseVastXml.elements(currentXml, "Wrapper").firstOrNull()
            if (wrapper == null) {
                result = parsePauseCreative(currentXml)
                if (result == null) reason = "no-creative"
                continue
            }

            val tagUrl = PauseVastXml.urls(wrapper.body, "VASTAdTagURI").firstOrNull()
            if (tagUrl == null) {
                reason = "no-creative"
                continue
            }
            // Checked before fetching, so five wrapper fetches are allowed and a sixth wrapper
            // stops the loop; a wrapper without a tag URL reports no-creative instead.
            if (wrappers.size >= 5) {
                reason = "wrapper-depth-exceeded"
                continue
            }

            wrappers += wrapper.body
            currentXml = try {
                fetchXml(tagUrl)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                reason = "fetch-failed"
                continue
            }
        }

        val resolved = result ?: return VastPauseResult(creative = null, reason = reason)
        // Reversed order plus prepending leaves the outermost first: with wrappers [A outer, B
        // inner], B's URLs go in front of the inline ones, then A's, giving A, B, inline.
        var merged = resolved
        // Prepend each wrapper's tracking, innermost wrapper first.
        wrappers.asReversed().forEach { wrapperXml ->
            merged = merged.copy(
                impressions = PauseVastXml.urls(wrapperXml, "Impression") +
                    PauseVastXml.tracking(wrapperXml, listOf("creativeView")) +
                    merged.impressions,
                clickTracking = PauseVastXml.urls(wrapperXml, "NonLinearClickTracking") +
                    PauseVastXml.urls(wrapperXml, "CompanionClickTracking") +
                    PauseVastXml.urls(wrapperXml, "ClickTracking") +
                    merged.clickTracking,
                closeTracking = PauseVastXml.tracking(wrapperXml, listOf("close", "closeLinear")) +
                    merged.closeTracking,
                videoTracking = trackingEvents.associateWith { event ->
                    (if (merged.kind == "video") {
                        // Wrapper video tracking is added only for video creatives, as in
                        // createCreative; getValue cannot fail because every event key was filled
                        // there.
                        PauseVastXml.tracking(wrapperXml, listOf(event))
                    } else {
                        emptyList()
                    }) + merged.videoTracking.getValue(event)
                }
            )
        }
        return VastPauseResult(creative = merged, reason = reason)
    }

    /**
     * Each Companion body is rewrapped in its tags for VastCompanionParser; the first one yielding
     * image metadata wins.
     */
    private fun parseCompanionCreative(xml: String): VastPauseCreative? {
        PauseVastXml.elements(xml, "Companion").forEach { companion ->
            val creative = VastCompanionParser
                .parseCompanionImage("<Companion>${companion.body}</Companion>")
                ?.let { metadata ->
                    createCreative(
                        source = CreativeSource("image", metadata.imageUrl),
                        localXml = companion.body,
                        xml = xml,
                        clickTag = "CompanionClick",
                        fallbackOffset = companion.range.first
                    )
                }
            if (creative != null) {
                return creative
            }
        }
        return null
    }

    private fun parseLinearCreative(xml: String): VastPauseCreative? {
        // Media URL and click-through come from VastLinearParser over the whole document; null
        // there ends linear parsing.
        val metadata = VastLinearParser.parseLinearMediaFile(xml) ?: return null
        // Finds the first MediaFile the linear parser accepts alone, only to get an offset
        // locating the enclosing Ad; none gives 0.
        val mediaElement = PauseVastXml.elements(xml, "MediaFile").firstOrNull {
            VastLinearParser.parseLinearMediaFile("<MediaFile${it.attributes}>${it.body}</MediaFile>") != null
        }
        val creative = createCreative(
            source = CreativeSource("video", metadata.mediaFileUrl),
            localXml = PauseVastXml.elements(xml, "Linear").firstOrNull()?.body ?: xml,
            xml = xml,
            clickTag = "Click",
            fallbackOffset = mediaElement?.range?.first ?: 0
        )
        // A click-through from the linear parser replaces the one createCreative found under
        // ClickThrough.
        return if (metadata.clickThrough != null) creative.copy(clickThrough = metadata.clickThrough) else creative
    }

    private fun staticResourceSource(body: String): CreativeSource? {
        PauseVastXml.elements(body, "StaticResource").forEach { resource ->
            val mimeType = PauseVastXml.attribute(resource.attributes, "creativeType").trim()
            // Prefix match ignores case, so creativeType IMAGE/PNG gives image; other types and
            // empty values are skipped.
            val kind = when {
                mimeType.startsWith("image/", ignoreCase = true) -> "image"
                mimeType.startsWith("video/", ignoreCase = true) -> "video"
                else -> null
            }
            val value = PauseVastXml.value(resource.body)
            if (kind != null && value.isNotEmpty()) {
                return CreativeSource(kind, value)
            }
        }
        return null
    }

    private fun mediaFileSource(body: String): CreativeSource? {
        PauseVastXml.elements(body, "MediaFile").forEach { mediaFile ->
            val type = PauseVastXml.attribute(mediaFile.attributes, "type").trim()
            val delivery = PauseVastXml.attribute(mediaFile.attributes, "delivery")
            // A missing delivery attribute counts as progressive; streaming or any other value
            // rejects the file.
            val progressive = delivery.isEmpty() || delivery.equals("progressive", ignoreCase = true)
            val value = PauseVastXml.value(mediaFile.body)
            if (type.startsWith("video/", ignoreCase = true) && progressive && value.isNotEmpty()) {
                return CreativeSource("video", value)
            }
        }
        return null
    }

    private fun createCreative(
        source: CreativeSource,
        localXml: String,
        xml: String,
        clickTag: String,
        fallbackOffset: Int
    ): VastPauseCreative {
        // Only NonLinear creatives look for the enclosing NonLinearAds, the first one whose body
        // contains this NonLinear's body.
        val enclosingNonLinearAds = if (clickTag == "NonLinearClick") {
            PauseVastXml.elements(xml, "NonLinearAds").firstOrNull { nonLinearAds ->
                nonLinearAds.body.contains(localXml)
            }
        } else {
            null
        }
        val trackingXml = if (enclosingNonLinearAds != null) {
            // Strips every NonLinear from that block and appends the chosen one, keeping shared
            // NonLinearAds tracking but dropping sibling NonLinears' tracking.
            enclosingNonLinearAds.body.replace(
                Regex("<NonLinear\\b[^>]*>[\\s\\S]*?</NonLinear>", RegexOption.IGNORE_CASE),
                ""
            ) + localXml
        } else {
            localXml
        }
        // Impressions come from the Ad whose range holds the creative's offset, leaving out other
        // ads' impressions; with no such Ad the whole document is used.
        val enclosingAd = PauseVastXml.elements(xml, "Ad").firstOrNull { ad ->
            fallbackOffset in ad.range
        }
        // The click tag forms element names, e.g. NonLinearClick gives NonLinearClickThrough and
        // NonLinearClickTracking; Click gives ClickThrough and ClickTracking.
        return VastPauseCreative(
            kind = source.kind,
            url = source.url,
            clickThrough = PauseVastXml.urls(localXml, "${clickTag}Through").firstOrNull(),
            impressions = PauseVastXml.urls(enclosingAd?.body ?: xml, "Impression") +
                PauseVastXml.tracking(trackingXml, listOf("creativeView")),
            clickTracking = PauseVastXml.urls(localXml, "${clickTag}Tracking"),
            closeTracking = PauseVastXml.tracking(trackingXml, listOf("close", "closeLinear")),
            videoTracking = trackingEvents.associateWith { event ->
                if (source.kind == "video") PauseVastXml.tracking(trackingXml, listOf(event)) else emptyList()
            }
        )
    }

    /**
     * Keys of videoTracking; image creatives still get every key, each with an empty list.
     */
    private val trackingEvents = listOf("start", "firstQuartile", "midpoint", "thirdQuartile", "complete")
}

/** A creative's media: [kind] "image" or "video", and its [url]. */
private data class CreativeSource(val kind: String, val url: String)
