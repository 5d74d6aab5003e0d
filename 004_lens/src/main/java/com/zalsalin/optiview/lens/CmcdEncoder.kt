/*
 * Serialises report maps into comma-separated CMCD key=value text, one line per report. Each entry
 * gets its wire key, and entries are sorted by that key. Each one is then formatted by category:
 * token keys bare, spec keys by value type, Lens token keys bare, and everything else as a capped
 * quoted custom string. Over-long custom strings trigger at most one warning per session and key.
 * That bookkeeping is shared across threads behind a lock.
 */
package com.zalsalin.optiview.lens

/**
 * Encode report payloads as CMCD text. Keys outside the spec keys are written
 * with the `com.zalsalin.optiview-` vendor prefix; pairs are sorted by their wire
 * key. Multiple reports are newline-joined.
 */
public object CmcdEncoder : ReportEncoder {
    internal const val VENDOR_PREFIX = "com.zalsalin.optiview-"
    private const val STRING_MAX = 64
    private const val MAX_TRACKED_SIDS = 64
    private val warningLock = Any()
    /**
     * Insertion order lets the oldest session's set be evicted first once more than
     * MAX_TRACKED_SIDS sessions are tracked.
     */
    private val warnedStringKeysBySession = LinkedHashMap<String, MutableSet<String>>()

    override val contentType: String = "application/cmcd"

    override fun encode(reports: List<Map<String, Any?>>): String =
        reports.joinToString("\n") { encodeReport(it) }

    private fun encodeReport(report: Map<String, Any?>): String {
        val wire = report.entries.map { (key, value) ->
            val wireKey = if (key in SPEC_KEYS) key else "$VENDOR_PREFIX$key"
            Triple(key, wireKey, value)
        }
        // Prefixed custom keys sort by their full prefixed name, so they group together among the
        // spec keys.
        val ordered = wire.sortedBy { it.second }
        val pairs = ordered.mapNotNull { (key, wireKey, value) ->
            when {
                // The order matters: token keys are written bare before the spec-key formatting is
                // tried.
                wireKey in TOKEN_KEYS -> "$wireKey=$value"
                wireKey in SPEC_KEYS -> specPair(wireKey, value)
                key in LENS_TOKEN_KEYS -> "$wireKey=$value"
                else -> {
                    // Reports without a string session id share one warning bucket.
                    val sid = report[CmcdKey.SESSION_ID.code] as? String ?: ""
                    customPair(wireKey, key, sid, value)
                }
            }
        }
        return pairs.joinToString(",")
    }

    private fun specPair(full: String, value: Any?): String? {
        var v = value
        if (v is String) {
            v = CONTROL_CHARS.replace(v, " ")
            return "$full=\"${escape(v)}\""
        }
        // A true flag is written as the bare key, as in "bs".
        if (v == true) return full
        if (v == false) return null // a false flag is omitted from the wire
        // Lists become a parenthesised, space-separated inner list, as in "br=(5000 3000;v)".
        if (v is List<*>) return "$full=(${v.joinToString(" ") { innerItem(it) }})"
        return "$full=${numberText(value)}"
    }

    private fun innerItem(item: Any?): String =
        when (item) {
            is InnerItem ->
                if (item.ot == null) "${item.value}" else "${item.value};${item.ot}"
            else -> "\"${escape(CONTROL_CHARS.replace("${item}", " "))}\""
        }

    private fun customPair(
        full: String,
        key: String,
        sessionId: String,
        value: Any?,
    ): String {
        // Unlike spec flags, custom booleans are always written unquoted as true or false, so
        // false is kept on the wire.
        if (value is Boolean) {
            return "$full=$value"
        }
        if (value is LensToken) {
            return "$full=${value.value}"
        }
        var text = value
        if (text is String) {
            text = CONTROL_CHARS.replace(text, " ")
            if (text.length > STRING_MAX) warnOnTruncation(sessionId, key)
        }
        text = CONTROL_CHARS.replace(numberText(value), " ")
        return "$full=\"${escape(takeUnits(text, STRING_MAX))}\""
    }

    private fun warnOnTruncation(sessionId: String, key: String) {
        val shouldWarn =
            synchronized(warningLock) {
                val keys = warnedStringKeysBySession.getOrPut(sessionId) { linkedSetOf() }
                val shouldWarn = keys.add(key)
                // Only the oldest session's set is dropped, so that session could warn again for a
                // key it already reported.
                if (warnedStringKeysBySession.size > MAX_TRACKED_SIDS) {
                    warnedStringKeysBySession.remove(warnedStringKeysBySession.keys.first())
                }
                shouldWarn
            }
        // The warning is logged outside the lock, which is held only for the map update.
        if (shouldWarn) {
            warn("Lens: custom value for '$key' exceeds $STRING_MAX UTF-16 units and is truncated on the CMCD wire")
        }
    }

    private fun escape(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")
}
