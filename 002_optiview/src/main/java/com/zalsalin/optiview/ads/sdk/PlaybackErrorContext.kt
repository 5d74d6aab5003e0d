/*
 * Turns a host error value into a small map of diagnostic fields. of() branches on the input type.
 * For a throwable it records the type and the cause chain, then uses extractErrorDetails to probe
 * for HTTP data, stopping at the first throwable that yields anything. The header allowlist is the
 * only shared state and is read-only.
 */
package com.zalsalin.optiview.ads.sdk

/**
 * Extracts a bounded error context for a playback failure. A [mediaError] may be a Throwable (HTTP details are
 * read via reflection so this module does not depend on player types) or a host-provided `Map` carrying a `code`;
 * anything else, including null, yields an empty context.
 */
object PlaybackErrorContext {
    /** Response headers that are copied into the context; all others are excluded. */
    private val allowedHeaders = setOf(
        "server", "via", "x-served-by",
        "x-cache", "x-cache-hits", "x-cache-status", "x-proxy",
        "cf-ray", "cf-cache-status",
        "x-amz-cf-pop", "x-amz-request-id",
        "x-fastly-request-id",
        "x-akamai-request-id",
        "x-envoy-upstream-service-time",
        "x-geo-country", "x-country-code", "cf-ipcountry",
        "x-error", "x-error-message", "x-ratelimit-remaining", "retry-after", "www-authenticate",
        "content-type", "age", "x-request-id", "x-trace-id", "location",
    )

    /**
     * Returns a new map on each call, using only the keys errorCode, errorType, cause, httpStatus,
     * finalUrl, url and responseHeaders.
     */
    fun of(mediaError: Any?): Map<String, Any> {
        val errorContext = mutableMapOf<String, Any>()

        when (mediaError) {
            null -> return errorContext
            is Map<*, *> -> {
                // A host may pass an arbitrary map; only carry a numeric or non-empty string `code` through.
                (mediaError["code"] as? String)?.takeIf { it.isNotEmpty() }?.let { errorContext["errorCode"] = it }
                (mediaError["code"] as? Number)?.let { errorContext["errorCode"] = it }
                // Only one of the two casts above can succeed, so errorCode holds either the
                // non-empty string or the number. A map without a usable code gives an empty
                // context.
                return errorContext
            }
            else -> {} // Throwables are handled below via reflection; other types yield an empty context.
        }

        if (mediaError is Throwable) {
            errorContext["errorType"] = mediaError.javaClass.simpleName

            // Record up to three ancestors of the cause chain, each as type + message, for triage.
            val causeChain = mutableListOf<String>()
            var cause: Throwable? = mediaError.cause
            var depth = 0
            // Example: A caused by B, caused by C, caused by D, caused by E records only B, C and
            // D; A itself is not in the chain.
            while (cause != null && depth < 3) {
                val name = cause.javaClass.simpleName
                // trimEnd drops the trailing ": " left by a null or empty message, so a bare cause
                // reads as just its class name.
                causeChain += "$name: ${cause.message.orEmpty()}".trimEnd(':', ' ')
                cause = cause.cause
                depth++
            }
            if (causeChain.isNotEmpty()) {
                errorContext["cause"] = causeChain.joinToString(" <- ")
            }

            // Reflectively read HTTP details from the throwable itself, then up to three levels of its causes;
            // the first non-empty result wins.
            var current: Throwable? = mediaError
            var unwrapDepth = 0
            // unwrapDepth runs from 0 to 3, so four throwables are probed: the error itself and
            // three causes.
            while (current != null && unwrapDepth <= 3) {
                val details = extractErrorDetails(current)
                if (details.isNotEmpty()) {
                    errorContext.putAll(details)
                    break
                }
                current = current.cause
                unwrapDepth++
            }
        }

        return errorContext
    }

    /**
     * Each probe sits in its own runCatching, so a missing field or failed access skips only that
     * detail, and the map keeps whatever succeeded.
     */
    private fun extractErrorDetails(e: Throwable) = mutableMapOf<String, Any>().apply {
        // HTTP status from a public `responseCode` field.
        runCatching { (e::class.java.getField("responseCode").getInt(e)).let { code -> put("httpStatus", code) } }

        // Final URL: the first non-empty of the `responseUrl`, `finalUrl` and `url` fields.
        runCatching {
            for (fieldName in listOf("responseUrl", "finalUrl", "url")) {
                // An absent field or a null value moves on to the next name.
                val value = runCatching { e::class.java.getField(fieldName).get(e) }.getOrNull() ?: continue
                val text = value.toString()
                if (text.isNotEmpty()) {
                    put("finalUrl", text)
                    break
                }
            }
        }
        runCatching {
            val dataSpec = e::class.java.getField("dataSpec").get(e)
            val uri = dataSpec?.let { it::class.java.getField("uri").get(it) }
            uri?.toString()?.let { put("url", it) }
            // Don't duplicate when it's the same as finalUrl.
            if (get("finalUrl") == get("url")) remove("finalUrl")
        }

        // Diagnostic response headers — allowlist only; the first value of each is kept and the joined text is
        // capped at 400 characters.
        @Suppress("UNCHECKED_CAST")
        runCatching {
            val raw = e::class.java.getField("headerFields").get(e) as? Map<String?, MutableList<String>?> ?: emptyMap<String?, MutableList<String>?>()
            // Header names are compared case-insensitively against the lowercase allowlist, and
            // null keys are skipped.
            val filtered = raw.filter { (k, _) -> k != null && k.lowercase() in allowedHeaders }
            val lines = filtered.entries.mapNotNull { (k, v) -> k?.lowercase()?.let { name ->
                v?.firstOrNull()?.let { first -> "$name=$first" }
            } }
            // take(400) may cut an entry midway. When no allowed header has a value,
            // responseHeaders is left out.
            if (lines.isNotEmpty()) put("responseHeaders", lines.joinToString("; ").take(400))
        }
    }
}
