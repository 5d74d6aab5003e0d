/*
 * Pulls elements, text values, attributes and tracking URLs out of VAST XML with regular
 * expressions instead of a parser; elements feeds the other helpers.
 */
package com.zalsalin.optiview.ads.core

/** Minimal XML helpers over the small, well-known VAST subset we need. */
object PauseVastXml {
    /**
     * range is the match position within the searched string.
     */
    data class Element(val attributes: String, val body: String, val range: IntRange)

    fun elements(xml: String, tag: String): List<Element> {
        /**
         * The match is lazy and ignores nesting, so a same-named inner tag closes the outer one
         * early; the word boundary keeps Tracking from matching TrackingEvents.
         */
        val regex = Regex("<$tag\\b([^>]*)>([\\s\\S]*?)</$tag>", RegexOption.IGNORE_CASE)
        return regex.findAll(xml).map { match ->
            Element(attributes = match.groupValues[1], body = match.groupValues[2], range = match.range)
        }.toList()
    }

    fun value(body: String): String {
        // CDATA content is returned without entity decoding; otherwise &amp; is decoded last, so
        // &amp;lt; becomes &lt; rather than <.
        Regex("<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>").find(body)?.let { return it.groupValues[1].trim() }
        return body.trim()
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&amp;", "&")
    }

    fun urls(xml: String, tag: String): List<String> =
        elements(xml, tag).map { value(it.body) }.filter { it.isNotEmpty() }

    fun attribute(attributes: String, name: String): String =
        Regex("\\b$name\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
            .find(attributes)?.groupValues?.get(1) ?: ""

    /**
     * Event names match case-insensitively, and empty URLs are dropped.
     */
    fun tracking(xml: String, events: List<String>): List<String> =
        elements(xml, "Tracking")
            .filter { events.any { event -> event.equals(attribute(it.attributes, "event"), ignoreCase = true) } }
            .map { value(it.body) }
            .filter { it.isNotEmpty() }
}
