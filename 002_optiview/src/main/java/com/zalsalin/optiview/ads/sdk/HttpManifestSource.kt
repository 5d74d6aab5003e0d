/*
 * Fetches an ad-break manifest over HTTP and keeps it fresh by polling on the supplied coroutine
 * scope. On each fetch an optional request interceptor may swap the URL and headers or supply a
 * mock body; otherwise the fetcher's response is checked against the trusted keys. The body is
 * then turned into plain maps and lists by toAny and parsed by ManifestService, with each distinct
 * issue reported once per URL. Finally the manifest interceptor runs on the result. setManifestUrl
 * must come before fetchManifest, and the last fetched manifest plus the active flag decide
 * whether the polling loop runs.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.ManifestService
import com.zalsalin.optiview.ads.core.ManifestSignatureKey
import com.zalsalin.optiview.ads.core.ManifestSignatureResult
import com.zalsalin.optiview.ads.core.PollingDecision
import com.zalsalin.optiview.ads.core.collectAssetMediaIssues
import com.zalsalin.optiview.ads.core.config.embeddedManifestKeys
import com.zalsalin.optiview.ads.core.resolvePollingDecision
import com.zalsalin.optiview.ads.core.verifyManifestSignature
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * HTTP-backed [ManifestSource]: request interceptor → fetch → signature check → resilient
 * parse (skip invalid events/slates) → manifest interceptor, plus periodic polling on a
 * coroutine scope.
 */
internal class HttpManifestSource private constructor(
    private val scope: CoroutineScope,
    private val fetcher: ManifestFetcher,
    private val trustedKeys: List<ManifestSignatureKey>,
) : ManifestSource {

    @JvmOverloads
    constructor(
        scope: CoroutineScope,
        fetcher: ManifestFetcher = OkHttpManifestFetcher(),
    ) : this(scope, fetcher, embeddedManifestKeys())

    companion object {
        /** Matches the HTTP status code in a fetcher's failure message. */
        private val FETCH_STATUS_PATTERN = Regex("Failed to fetch manifest: (\\d{3})\\b")

        // Factory for tests: injects the trusted verification keys.
        fun createForTesting(
            scope: CoroutineScope,
            fetcher: ManifestFetcher,
            trustedKeys: List<ManifestSignatureKey>,
        ): HttpManifestSource = HttpManifestSource(scope, fetcher, trustedKeys)

        /** Classify a fetch failure as "timeout", "http" or "network". */
        private fun outcomeOf(error: Throwable): String = when {
            // InterruptedIOException also covers SocketTimeoutException. It is tested first, so a
            // timeout whose message also carries a status still counts as "timeout".
            error is InterruptedIOException -> "timeout"
            // For example, the message "Failed to fetch manifest: 503" gives "http". A null
            // message is matched as empty and falls through to "network".
            FETCH_STATUS_PATTERN.containsMatchIn(error.message ?: "") -> "http"
            else -> "network"
        }

        /** The HTTP status code from a fetch failure message, if present. */
        private fun statusOf(error: Throwable): Int? =
            FETCH_STATUS_PATTERN.find(error.message ?: "")?.groupValues?.get(1)?.toIntOrNull()

        /** The URL's host, or the URL itself when it has none or can't be parsed. */
        private fun hostOf(url: String): String = runCatching { URI(url).host }.getOrNull() ?: url
    }

    private val manifestService = ManifestService()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Stays null until setManifestUrl is called, and reset and destroy set it back to null. While
     * it is null, fetchManifest throws IllegalStateException.
     */
    private var manifestUrl: String? = null
    private var pollingJob: Job? = null
    /**
     * Non-null only while a polling job has been launched. It is exposed through
     * currentPollingIntervalSeconds and cleared by cancelPolling.
     */
    private var pollingIntervalSeconds: Double? = null
    private var pollingCallbacks: Pair<(BreakManifest) -> Unit, (Throwable) -> Unit>? = null
    /**
     * Set only by a fetchManifest that succeeds, and only reset clears it. reschedulePolling reads
     * its polling settings.
     */
    private var lastManifest: BreakManifest? = null

    private var manifestInterceptor: (suspend (BreakManifest, ManifestInterceptContext) -> BreakManifest)? = null
    private var diagnose: (String, String, Map<String, Any?>) -> Unit = { _, _, _ -> }
    private var requestInterceptor: (suspend (ManifestRequest, ManifestRequestContext) -> ManifestRequestResult?)? = null
    private var requestDiagnose: (String, String, Map<String, Any?>) -> Unit = { _, _, _ -> }

    // Report each distinct invalid event/slate/asset-format once per URL (polling would
    // otherwise repeat the same diagnostics on every fetch).
    private val reportedIssueKeys = LinkedHashSet<String>()

    @Volatile private var active: Boolean = false

    /** Per-host [successes, failures] for fetch-completion context. */
    private val hostFailureCounts = mutableMapOf<String, IntArray>()
    /**
     * Keeps the most recent failed attempt until takeLastFailure reads it. A later success does
     * not clear it, and a later failure overwrites it.
     */
    private var lastFailure: ManifestFetchEvidence? = null

    override val currentPollingIntervalSeconds: Double?
        get() = pollingIntervalSeconds

    override fun setManifestUrl(url: String) {
        manifestUrl = url
        // Setting any URL, even the same one again, clears the dedupe keys, so the next fetch
        // reports its issues afresh.
        reportedIssueKeys.clear()
    }

    override fun setManifestInterceptor(
        interceptor: (suspend (BreakManifest, ManifestInterceptContext) -> BreakManifest)?,
        diagnose: (String, String, Map<String, Any?>) -> Unit,
    ) {
        this.manifestInterceptor = interceptor
        this.diagnose = diagnose
    }

    override fun setManifestRequestInterceptor(
        interceptor: (suspend (ManifestRequest, ManifestRequestContext) -> ManifestRequestResult?)?,
        diagnose: (String, String, Map<String, Any?>) -> Unit,
    ) {
        this.requestInterceptor = interceptor
        this.requestDiagnose = diagnose
    }

    override suspend fun fetchManifest(): BreakManifest {
        // Throws IllegalStateException when no URL is set, before any interceptor or network work
        // is done.
        val url = checkNotNull(manifestUrl) { "Manifest URL not set. Call setManifestUrl() before fetching." }
        val raw = resolveBody(url)
        // Slate issues are keyed by reason and assetId. Two slates with the same reason and no
        // assetId therefore share the key "slate:<reason>:" and are reported once.
        val parsed = manifestService.parseManifest(
            data = json.parseToJsonElement(raw).toAny(),
            onEventIssue = { issue ->
                if (reportedIssueKeys.add(issue.key)) {
                    diagnose("DA-MANIFEST-EVENT-INVALID", issue.message, issue.context)
                }
            },
            onSlateIssue = { issue ->
                val key = "slate:${issue.reason.value}:${issue.context["assetId"] ?: ""}"
                if (reportedIssueKeys.add(key)) {
                    diagnose("DA-SLATE-INVALID", issue.message, issue.context)
                }
            },
        )
        // Asset media issues are reported once each, deduped like the skip diagnostics.
        collectAssetMediaIssues(parsed).forEach { issue ->
            val key = "asset-media:${issue.code}:${issue.assetId}:${issue.mimeType}"
            if (reportedIssueKeys.add(key)) diagnose(issue.code, issue.message, issue.context)
        }
        // The interceptor runs after diagnostics are reported, so lastManifest holds its output
        // and later polling decisions use the intercepted polling settings.
        val result = applyInterceptor(parsed, url)
        lastManifest = result
        return result
    }

    /**
     * Reading clears the stored evidence, so each failure is handed out at most once.
     */
    override fun takeLastFailure(): ManifestFetchEvidence? {
        val result = lastFailure
        lastFailure = null
        return result
    }

    /**
     * Does not fetch by itself. It only stores the callbacks and applies the current polling
     * decision straight away.
     */
    override fun startPolling(onUpdate: (BreakManifest) -> Unit, onError: (Throwable) -> Unit) {
        pollingCallbacks = onUpdate to onError
        reschedulePolling()
    }

    /**
     * Reschedules only when the flag actually changes, so repeated calls with the same value leave
     * a running job alone.
     */
    override fun setActive(active: Boolean) {
        if (this.active != active) {
            this.active = active
            reschedulePolling()
        }
    }

    /**
     * Unlike destroy, also clears lastManifest and active. Neither method clears the dedupe keys
     * or the per-host counts.
     */
    override fun reset() {
        pollingCallbacks = null
        cancelPolling()
        manifestUrl = null
        lastManifest = null
        active = false
    }

    override fun destroy() {
        pollingCallbacks = null
        cancelPolling()
        manifestUrl = null
    }

    /** Resolve the body: request interceptor (mock/replacement) → else a real fetch.
     *  Verifies the detached-JWS signature against [trustedKeys] before returning the body;
     *  throws on an invalid signature. */
    private suspend fun resolveBody(url: String): String {
        val request = ManifestRequest(url = url)
        var mock: String? = null
        var fetchUrl = url
        var headers = request.headers

        try {
            // A null result keeps the original request, a mock response replaces the body, and a
            // ManifestRequest replaces the URL and headers.
            when (val result = requestInterceptor?.invoke(request, ManifestRequestContext(url))) {
                null -> {}
                is ManifestMockResponse -> mock = result.body
                is ManifestRequest -> {
                    fetchUrl = result.url
                    headers = result.headers
                }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            // After an interceptor failure the fetch goes ahead with the original URL and headers,
            // and no mock is used.
            requestDiagnose(
                "DA-MANIFEST-REQUEST-INTERCEPT-FAILED",
                cause.message ?: cause.toString(),
                mapOf("url" to url),
            )
        }
        // A mock body is returned without a network fetch, without per-host stats and without
        // signature verification.
        mock?.let { return it }

        val startTime = System.currentTimeMillis()
        val fetched = try {
            fetcher.fetch(fetchUrl, headers)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            // Transport failures are recorded into the per-host stats too.
            recordAttempt(fetchUrl, outcomeOf(cause), System.currentTimeMillis() - startTime, statusOf(cause))
            // Rethrown after recording, so the caller, or the polling loop's onError, sees the
            // original exception.
            throw cause
        }
        recordAttempt(fetchUrl, "ok", System.currentTimeMillis() - startTime, null)

        // A body whose signature can't be trusted is not parsed: fail the fetch.
        (verifyManifestSignature(fetched.signatureHeader, fetched.body, trustedKeys)
                as? ManifestSignatureResult.Invalid)?.let {
            // Only an Invalid result rejects the body; any other verification result lets it
            // through.
            val reason = "Manifest signature verification failed: ${it.reason}"
            diagnose("DA-MANIFEST-SIGNATURE-INVALID", reason, mapOf("url" to fetchUrl, "reason" to it.reason))
            throw IOException(reason)
        }
        // decodeToString reads the bytes as UTF-8.
        return fetched.body.decodeToString()
    }

    /** Fold one HTTP attempt (success or failure) into the per-host failure context. */
    private fun recordAttempt(url: String, outcome: String, ms: Long, status: Int?) {
        // A URL that has no host or cannot be parsed is counted under the full URL string.
        val host = hostOf(url)
        val counts = hostFailureCounts.getOrPut(host) { IntArray(2) }
        if (outcome == "ok") {
            counts[0] += 1
        } else {
            // The evidence takes the counts before this failure is added. With 3 successes and 1
            // earlier failure it records (3, 1), and failures then becomes 2.
            lastFailure = ManifestFetchEvidence(url, host, outcome, status, ms, counts[0], counts[1])
            counts[1] += 1
        }
    }

    private suspend fun applyInterceptor(parsed: BreakManifest, url: String): BreakManifest {
        // Without an interceptor the parsed manifest passes through unchanged. A throwing
        // interceptor is reported, and the unintercepted manifest is returned.
        val interceptor = manifestInterceptor ?: return parsed
        return try {
            interceptor(parsed, ManifestInterceptContext(url))
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            diagnose("DA-MANIFEST-INTERCEPT-FAILED", cause.message ?: cause.toString(), mapOf("url" to url))
            parsed
        }
    }

    /** Re-evaluate the (manifest, active) polling decision; start or cancel the polling loop. */
    private fun reschedulePolling() {
        // Nothing happens until startPolling has stored callbacks, and after reset or destroy
        // clears them.
        val callbacks = pollingCallbacks ?: return
        when (val decision = resolvePollingDecision(lastManifest?.polling, active)) {
            is PollingDecision.Once -> cancelPolling()
            is PollingDecision.Poll -> {
                // Already polling at the same interval → keep the in-flight job (don't restart).
                if (pollingJob != null && pollingIntervalSeconds == decision.intervalSeconds) return
                cancelPolling()
                pollingIntervalSeconds = decision.intervalSeconds
                // For example, 2.5 seconds gives 2500 ms; toLong truncates, so 0.0015 gives 1 ms.
                val intervalMs = (decision.intervalSeconds * 1000).toLong()
                // Each pass waits one interval before fetching, so the first poll comes one
                // interval after the start. Fetch errors go to onError and the loop keeps going,
                // while CancellationException is rethrown so cancel stops it. A new manifest's
                // polling settings take effect only at the next reschedulePolling call.
                pollingJob = scope.launch {
                    while (isActive) {
                        delay(intervalMs)
                        try {
                            callbacks.first(fetchManifest())
                        } catch (cause: CancellationException) {
                            throw cause
                        } catch (cause: Throwable) {
                            callbacks.second(cause)
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing the job and the interval makes the next Poll decision launch a fresh loop.
     */
    private fun cancelPolling() {
        pollingJob?.cancel()
        pollingJob = null
        pollingIntervalSeconds = null
    }

}

/** Map a kotlinx-serialization JSON tree to the plain `Any?` structures the parser walks. */
fun JsonElement.toAny(): Any? = when (this) {
    is JsonNull -> null
    is JsonObject -> mapValues { it.value.toAny() }
    is JsonArray -> map { it.toAny() }
    is JsonPrimitive -> when {
        // Strings keep their content. Other literals try Long first, so "42" gives 42L, "1.5"
        // gives 1.5, "1e3" gives 1000.0 and "true" gives true.
        isString -> content
        // Non-string literals: Long, then Double, then Boolean, else the raw content.
        else -> content.toLongOrNull()
            ?: content.toDoubleOrNull()
            ?: content.toBooleanStrictOrNull()
            ?: content
    }
}
