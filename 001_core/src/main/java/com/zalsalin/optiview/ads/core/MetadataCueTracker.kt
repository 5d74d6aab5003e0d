/*
 * Reads Anvato start and end markers from timed metadata cues, records each marker's PTS against a
 * media time, and later answers which media time a break start or end corresponds to. handleCue
 * fills two insertion-ordered maps keyed by PTS, one for starts and one for ends. breakEnd and
 * mediaTimeForPts only read these maps, so they return nothing until cues have been handled.
 * Mapping and matching try both the raw PTS and the PTS divided by 1000. Warnings go to the
 * optional diagnose callback and are limited by flags that clear() resets.
 */
package com.zalsalin.optiview.ads.core

import kotlin.math.abs
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Tracks Anvato cue start and end markers and maps their PTS values to media time.
 */
@OptiViewInternalApi
class MetadataCueTracker(
    private val diagnose: ((String, String, Map<String, Any?>) -> Unit)? = null,
) {
    private val cueStarts = LinkedHashMap<Double, Double>()
    private val cueEnds = LinkedHashMap<Double, Double>()
    private var offsetWarned = false
    private val rejectedPts = mutableSetOf<Double>()

    private fun resolveCueTime(cue: TimedMetadataCue, pts: Double): Double {
        val ptsOffset = cue.ptsOffset?.takeIf { it.isFinite() }
        if (ptsOffset == null) {
            warnSegmentAnchored(cue, pts)
            return cue.startTime
        }

        val mappedTime = ptsOffset + pts
        val altMappedTime = ptsOffset + (pts / 1000.0)
        val timelineTime = listOf(mappedTime, altMappedTime)
            .firstOrNull { it >= cue.startTime - PTS_OFFSET_MIN_LEAD_SECONDS && it <= cue.startTime + PTS_OFFSET_MAX_LAG_SECONDS }
        // The set limits the rejection warning to once per distinct PTS until clear().
        if (timelineTime == null && rejectedPts.add(pts)) {
            diagnose?.invoke(
                "DA-ANVATO-CUE-OFFSET-REJECTED",
                "Anvato cue pts=$pts maps to ${mappedTime}s with ptsOffset $ptsOffset, " +
                    "outside its segment window from ${cue.startTime}s; using the segment start.",
                linkedMapOf(
                    "pts" to pts,
                    "startTime" to cue.startTime,
                    "ptsOffset" to ptsOffset,
                    "mappedTime" to mappedTime,
                ),
            )
        }
        return timelineTime ?: cue.startTime
    }

    private fun warnSegmentAnchored(cue: TimedMetadataCue, pts: Double) {
        if (cue.schemeIdUri != ANVATO_EMSG_SCHEME_ID_URI || offsetWarned) {
            return
        }
        offsetWarned = true
        diagnose?.invoke(
            "DA-ANVATO-CUE-SEGMENT-ANCHORED",
            "Anvato emsg cue pts=$pts has no ptsOffset; scheduling it at its segment start " +
                "${cue.startTime}s, which can be up to one segment early.",
            linkedMapOf("pts" to pts, "mediaTime" to cue.startTime),
        )
    }

    fun handleCue(cue: TimedMetadataCue): Boolean {
        if (!cue.startTime.isFinite()) {
            return false
        }
        val payload = anvatoPayloadFromCue(cue).takeIf { !it.isNullOrEmpty() } ?: return false
        val parsed = parseAnvatoPayload(payload)
        val isStart = parsed["type"] == "cue"
        val isEnd = parsed["type"] == "cue_end"
        if (!isStart && !isEnd) {
            return false
        }
        val pts = parseJsNumber(parsed["pts"])
        if (!pts.isFinite()) {
            return false
        }

        val timelineTime = resolveCueTime(cue, pts)
        if (isStart) {
            // A repeated PTS overwrites the earlier time but keeps its original insertion
            // position.
            cueStarts[pts] = timelineTime
        } else {
            cueEnds[pts] = timelineTime
        }
        return true
    }

    fun breakEnd(startPts: Double, durationSec: Double): BreakEndMatch? {
        if (!startPts.isFinite()) {
            return null
        }
        if (durationSec <= 0.0) {
            return null
        }

        var best: BreakEndMatch? = null
        var bestEndPts = Double.NaN
        var bestDiff = Double.POSITIVE_INFINITY
        for ((endPts, mediaTime) in cueEnds) {
            val rawDelta = endPts - startPts
            for (delta in listOf(rawDelta, rawDelta / 1000.0)) {
                val diff = abs(delta - durationSec)
                // Only deltas between half and double the duration count. With duration 30, a raw
                // delta of 31000 is skipped, but 31 after division matches with diff 1 and is
                // flagged close because it is within 2.
                if (delta < durationSec / 2.0 || delta > durationSec * 2.0) {
                    continue
                }
                // Ties on diff go to the smaller end PTS.
                if (diff < bestDiff || (diff == bestDiff && endPts < bestEndPts)) {
                    bestDiff = diff
                    bestEndPts = endPts
                    best = BreakEndMatch(mediaTime, delta, diff <= BREAK_END_LENGTH_TOLERANCE_SECONDS)
                }
            }
        }
        return best
    }

    fun mediaTimeForPts(pts: Double): Double? {
        var bestPts: Double? = null
        var bestDiff = Double.POSITIVE_INFINITY
        for (candidate in cueStarts.keys) {
            val diff = abs(candidate - pts)
            // Only starts within 0.005 of the query match, and ties go to the smaller PTS.
            if (diff > PTS_MATCH_TOLERANCE_SECONDS) {
                continue
            }
            if (diff < bestDiff || (diff == bestDiff && candidate < bestPts!!)) {
                bestDiff = diff
                bestPts = candidate
            }
        }
        return bestPts?.let { cueStarts[it] }
    }

    /**
     * Counts start markers only; end markers are not included.
     */
    val size: Int
        get() = cueStarts.size

    /**
     * Also resets both warning states so that diagnostics can fire again.
     */
    fun clear() {
        cueStarts.clear()
        cueEnds.clear()
        offsetWarned = false
        rejectedPts.clear()
    }
}

/*
 * Recognises timed-metadata cues that carry an Anvato payload, pulls out the payload text, parses
 * it as an ampersand-separated key/value list and reads a break PTS from it. A cue qualifies
 * directly when it is an id3 cue with the Anvato description or an emsg cue with the Anvato
 * scheme. An emsg cue whose scheme carries ID3 can also yield a payload from a GEOB frame in its
 * raw bytes. anvatoBreakCuePts chains isAnvatoCue, parseAnvatoPayload and parseJsNumber, and it
 * reads only the cue's messageData. The closing constants are tolerances in seconds.
 */
const val ANVATO_EMSG_SCHEME_ID_URI = "urn:anvato:es1:052016"
const val ANVATO_ID3_MIME_TYPE = "application/json"
const val ANVATO_ID3_DESCRIPTION = "Anvatos"

private val id3InEmsgSchemeIdUris = listOf(
    "https://aomedia.org/emsg/ID3",
    "https://developer.apple.com/streaming/emsg-id3"
)

/**
 * Exposes the private list as a read-only List, and every read returns the same instance.
 */
val ID3_IN_EMSG_SCHEME_ID_URIS: List<String> get() = id3InEmsgSchemeIdUris

/**
 * A null scheme gives false, and matching is exact and case-sensitive.
 */
fun isId3InEmsgScheme(schemeIdUri: String?): Boolean =
    schemeIdUri != null && id3InEmsgSchemeIdUris.contains(schemeIdUri)

@OptiViewInternalApi
fun isAnvatoCue(cue: TimedMetadataCue): Boolean = when {
    // A missing mime type is accepted here, so only a different non-null mime type rejects an id3
    // cue whose description matches.
    cue.type == "id3" ->
        cue.description == ANVATO_ID3_DESCRIPTION &&
                (cue.mimeType == null || cue.mimeType == ANVATO_ID3_MIME_TYPE)
    cue.type == "emsg" -> cue.schemeIdUri == ANVATO_EMSG_SCHEME_ID_URI
    else -> false
}

@OptiViewInternalApi
fun anvatoPayloadFromCue(cue: TimedMetadataCue): String? {
    // Direct cues return messageData unchanged, which may itself be null.
    if (isAnvatoCue(cue)) return cue.messageData
    val raw = cue.raw
    // The fallback needs an ID3-in-emsg scheme and raw bytes, and the first GEOB frame with both
    // the matching description and mime type wins.
    if (cue.type == "emsg" && isId3InEmsgScheme(cue.schemeIdUri) && raw != null) {
        for (frame in parseId3GeobFrames(raw)) {
            if (frame.description == ANVATO_ID3_DESCRIPTION && frame.mimeType == ANVATO_ID3_MIME_TYPE) {
                return decodeId3Utf8(frame.data)
            }
        }
    }
    return null
}

@OptiViewInternalApi
fun parseAnvatoPayload(payload: String): Map<String, String> {
    // LinkedHashMap keeps the keys in first-seen order.
    val result = LinkedHashMap<String, String>()
    val pairs = payload.split("&")
    for (pair in pairs) {
        if (pair.isEmpty()) continue
        val idx = pair.indexOf('=')
        // The pair splits at the first '=' only, so "a=b=c" gives key a with value "b=c", and a
        // bare "a" gives key a with an empty value.
        val (rawKey, rawValue) = if (idx == -1) pair to "" else pair.substring(0, idx) to pair.substring(idx + 1)
        // Malformed percent escapes fall back to the undecoded text
        val plusKey = rawKey.replace('+', ' ')
        val key = try {
            percentDecode(plusKey)
        } catch (_: IllegalArgumentException) {
            plusKey
        }
        // Duplicates are checked after decoding, so the first occurrence wins, and "a" and "%61"
        // count as the same key.
        if (result.containsKey(key)) continue
        val plusValue = rawValue.replace('+', ' ')
        result[key] = try {
            percentDecode(plusValue)
        } catch (_: IllegalArgumentException) {
            plusValue
        }
    }
    return result
}

/**
 * Runs of consecutive escapes are gathered into one byte array before UTF-8 decoding, so
 * multi-byte characters decode together: "%C3%A9" becomes bytes C3 A9, which decode to "é". A
 * truncated escape, a bad hex digit or invalid UTF-8 throws IllegalArgumentException, and callers
 * catch that.
 */
private fun percentDecode(s: String): String {
    if (!s.contains('%')) return s
    val out = StringBuilder(s.length)
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            c == '%' -> {
                val bytes = ByteArrayOutputStream()
                while (i < s.length && s[i] == '%') {
                    // Two characters must follow '%': for "%4" at the end, i+2 equals the length,
                    // so it throws.
                    if (i + 2 >= s.length) throw IllegalArgumentException("Truncated percent escape")
                    val hi = hexDigitValue(s[i + 1])
                    val lo = hexDigitValue(s[i + 2])
                    bytes.write((hi shl 4) or lo)
                    i += 3
                }
                try {
                    val decoded = Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes.toByteArray()))
                    out.append(decoded)
                } catch (e: CharacterCodingException) {
                    throw IllegalArgumentException("Invalid UTF-8 percent sequence", e)
                }
                // The escape loop has already moved i past each three-character escape, so the
                // shared i++ is skipped.
                continue
            }
            else -> out.append(c)
        }
        i++
    }
    return out.toString()
}

private fun hexDigitValue(c: Char): Int = when (c) {
    in '0'..'9' -> c - '0'
    in 'a'..'f' -> c - 'a' + 10
    in 'A'..'F' -> c - 'A' + 10
    else -> throw IllegalArgumentException("Invalid hex digit: $c")
}

@OptiViewInternalApi
fun anvatoBreakCuePts(cue: TimedMetadataCue): Double? {
    if (!isAnvatoCue(cue)) return null
    val params = parseAnvatoPayload(cue.messageData ?: "")
    // Only a payload with type=cue supplies a pts. For example, "type=cue&pts=12.5" gives 12.5,
    // while any other type, or a pts of "Infinity", ends as null through the isFinite check.
    val pts = if (params["type"] == "cue") parseJsNumber(params["pts"]) else Double.NaN
    return if (pts.isFinite()) pts else null
}

// Converts a string to a number the way JavaScript's Number() does
private fun parseJsNumber(value: String?): Double {
    if (value == null) return Double.NaN
    val trimmed = value.trim()
    // An empty or whitespace-only value gives 0, not NaN, as Number(" ") does.
    if (trimmed.isEmpty()) return 0.0
    when (trimmed) {
        "Infinity", "+Infinity" -> return Double.POSITIVE_INFINITY
        "-Infinity" -> return Double.NEGATIVE_INFINITY
    }
    // Prefixed integers go through BigInteger, so "0x1F" gives 31.0 and values too long for a Long
    // still convert.
    if (Regex("0[xX][0-9a-fA-F]+").matches(trimmed)) {
        return BigInteger(trimmed.substring(2), 16).toDouble()
    }
    if (Regex("0[oO][0-7]+").matches(trimmed)) {
        return BigInteger(trimmed.substring(2), 8).toDouble()
    }
    if (Regex("0[bB][01]+").matches(trimmed)) {
        return BigInteger(trimmed.substring(2), 2).toDouble()
    }
    if (!Regex("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?").matches(trimmed)) {
        return Double.NaN
    }
    return trimmed.toDouble()
}

const val PTS_MATCH_TOLERANCE_SECONDS = 0.005
const val PTS_OFFSET_MIN_LEAD_SECONDS = 0.1
const val PTS_OFFSET_MAX_LAG_SECONDS = 15.0
const val BREAK_END_LENGTH_TOLERANCE_SECONDS = 2.0
