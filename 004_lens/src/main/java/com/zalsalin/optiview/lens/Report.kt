/*
 * Turns a LensEvent into the report map the encoders write, and a batch of reports into a request
 * body with its Content-Type. Also holds the wire text helpers and key sets CmcdEncoder uses.
 */
package com.zalsalin.optiview.lens

import java.math.BigDecimal

/** Control characters; the encoders write each as a space. */
internal val CONTROL_CHARS = Regex("\\p{Cntrl}")

/** Keys written without the vendor prefix: the registered CMCD keys Lens reports. */
internal val SPEC_KEYS: Set<String> = CmcdKey.entries.map { it.code }.toSet()

/** Spec keys whose values are tokens, written bare. */
internal val TOKEN_KEYS: Set<String> = setOf("e", "sf", "st", "sta")

/**
 * Lens-owned prefixed keys written bare: those whose values come from Lens's own token
 * vocabularies (the platform name and [DEVICE_CLASSES]); the other
 * Lens keys (os names, versions, the user id) may not be tokens and are quoted.
 */
internal val LENS_TOKEN_KEYS: Set<String> = setOf("p", "dc")

/** The CMCD version Lens reports: 2, whose event reports (`e`) these are. */
private const val CMCD_VERSION = 2

/**
 * Report key of the namespace: `ns`, one no custom key can take
 * (CMCD_RESERVED), and as it is not a spec key it is written with the vendor prefix.
 */
private const val NAMESPACE_KEY = "ns"

/** The report of [event] as numbered [sn]; null values are left out. */
internal fun toReport(
    event: LensEvent,
    sn: Long,
    env: LensEnvironment,
    userId: String?,
): Map<String, Any?> {
    val report = linkedMapOf<String, Any?>(
        CmcdKey.EVENT.code to event.type,
        CmcdKey.CUSTOM_EVENT_NAME.code to event.customName,
        CmcdKey.TIMESTAMP.code to event.timestamp,
        CmcdKey.SESSION_ID.code to event.session.sessionId,
        CmcdKey.SEQUENCE_NUMBER.code to sn,
        CmcdKey.VERSION.code to CMCD_VERSION,
        CmcdKey.CONTENT_ID.code to event.contentId,
        CmcdKey.STREAM_FORMAT.code to event.streamingFormat,
        CmcdKey.STREAM_TYPE.code to event.streamType,
        CmcdKey.HOSTNAME.code to event.hostname,
        CmcdKey.STATE.code to event.playbackState,
        NAMESPACE_KEY to event.namespace,
        "pn" to event.playerName,
        "pv" to event.playerVersion,
        "p" to env.p,
        "os" to env.os,
        "osv" to env.osv,
        "bn" to env.bn,
        "bv" to env.bv,
        "dc" to env.dc,
        "u" to userId,
    )
    event.status?.forEach { (key, value) -> report[key.code] = value }
    event.keys?.let { report.putAll(it) }
    return report.filterValues { it != null }
}

/** The request body of [reports] in [format], and its Content-Type. */
internal fun encodeBody(format: LensFormat, reports: List<Map<String, Any?>>): Pair<String, String> {
    val encoder: ReportEncoder = when (format) {
        LensFormat.CMCD -> CmcdEncoder
        LensFormat.JSON -> JsonEncoder
    }
    return encoder.encode(reports) to encoder.contentType
}

/**
 * Encodes reports as a JSON array of objects under their report keys: numbers and booleans as
 * such, tokens and other values as strings, inner lists as arrays of `{"value", "ot"}` objects.
 */
internal object JsonEncoder : ReportEncoder {
    override val contentType: String = "application/json"

    override fun encode(reports: List<Map<String, Any?>>): String =
        reports.joinToString(",", "[", "]") { report ->
            report.entries.joinToString(",", "{", "}") { (key, value) -> "${string(key)}:${value(value)}" }
        }

    private fun value(value: Any?): String =
        when (value) {
            null -> "null"
            is Boolean -> value.toString()
            is Number -> numberText(value)
            is LensToken -> string(value.value)
            is InnerItem ->
                if (value.ot == null) "{\"value\":${value.value}}"
                else "{\"value\":${value.value},\"ot\":${string(value.ot)}}"
            is List<*> -> value.joinToString(",", "[", "]") { value(it) }
            else -> string(value.toString())
        }

    private fun string(text: String): String =
        buildString {
            append('"')
            for (c in text) {
                when {
                    c == '"' || c == '\\' -> append('\\').append(c)
                    c < ' ' -> append("\\u%04x".format(c.code))
                    else -> append(c)
                }
            }
            append('"')
        }
}

/** A number as plain decimal text, never in exponent form; any other value as its string. */
internal fun numberText(value: Any?): String =
    when (value) {
        is Double -> if (value.isFinite()) BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() else "$value"
        is Float -> if (value.isFinite()) BigDecimal(value.toString()).stripTrailingZeros().toPlainString() else "$value"
        is BigDecimal -> value.toPlainString()
        else -> value.toString()
    }

/** At most [max] UTF-16 units of [text], never splitting a surrogate pair. */
internal fun takeUnits(text: String, max: Int): String {
    if (text.length <= max) return text
    val end = if (max > 0 && Character.isHighSurrogate(text[max - 1])) max - 1 else max
    return text.substring(0, end)
}
