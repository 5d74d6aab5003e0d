/*
 * Turns a fetched break manifest into the external vendor configurations it lists, with asset
 * parameters and macros filled in when a configuration is read. start fetches the manifest once,
 * adopts it through the configuration tracker and then polls for updates. stop and destroy raise a
 * generation counter, so fetches or poll results begun under an older generation are dropped.
 * Tracker changes reach event listeners as configuration-change events, and manifest or
 * configuration problems become diagnostics, which are buffered for export and passed to
 * diagnostic handlers.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.AssetParameterMacroValue
import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.Clock
import com.zalsalin.optiview.ads.core.DiagnosticCategory
import com.zalsalin.optiview.ads.core.DiagnosticLevel
import com.zalsalin.optiview.ads.core.ExternalVendorConfiguration as CoreExternalVendorConfiguration
import com.zalsalin.optiview.ads.core.ExternalVendorConfigurationsResult
import com.zalsalin.optiview.ads.core.OptiViewAssetParameterMacros
import com.zalsalin.optiview.ads.core.generated.DIAGNOSTIC_CODES
import com.zalsalin.optiview.ads.core.generated.SDK_VERSION
import com.zalsalin.optiview.ads.core.resolveExternalVendorParameters
import com.zalsalin.optiview.ads.core.resolveUrlOrigin
import com.zalsalin.optiview.ads.core.systemClock
import com.zalsalin.optiview.ads.sdk.session.ExternalVendorConfigurationTracker
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The default scope pairs a SupervisorJob with Dispatchers.Default, and the default manifest
 * source runs its HTTP work in that same scope.
 */
class OptiViewAdsExternalVendors internal constructor(
    private val config: OptiViewAdsExternalVendorsConfig,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val manifestSource: ManifestSource = HttpManifestSource(scope),
    private val clock: Clock = systemClock,
) {
    public companion object {
        /** Creates the external vendors reader, fetching and polling its manifest over HTTP on [scope]. */
        public fun create(
            config: OptiViewAdsExternalVendorsConfig,
            scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        ): OptiViewAdsExternalVendors = OptiViewAdsExternalVendors(config, scope)
    }

    /**
     * Serializes start calls: a caller that waits here re-checks active and the generation once
     * the earlier start finishes, so a finished start is not repeated.
     */
    private val generationMutex = Mutex()
    /**
     * Guards generation and lastConfigurationsResult, and makes each state transition and its
     * manifest source and tracker resets happen as one step.
     */
    private val stateLock = Any()
    private val eventHandlers = LinkedHashSet<(OptiViewAdsEvent) -> Unit>()
    private val diagnosticHandlers = LinkedHashSet<(DiagnosticEvent) -> Unit>()
    private val diagnosticBuffer = DiagnosticBuffer()
    /**
     * The tracker calls back once per changed provider, and each change becomes an event stamped
     * with the injected clock.
     */
    private val configurationTracker = ExternalVendorConfigurationTracker { provider ->
        emitConfigurationChange(ExternalVendorConfigurationChangeEvent(provider, clock.now()))
    }

    /**
     * Replaced as a whole, never mutated, so a concurrent reader sees either the old map or the
     * new one; the copy keeps later edits to the caller's map out.
     */
    @Volatile
    private var assetParameters: Map<String, String> = config.assetParameters.toMap()

    @Volatile
    private var assetParameterMacros: Map<String, () -> AssetParameterMacroValue> =
        mergeMacros(config.assetParameterMacros, config.assetParameterMacroValues)

    @Volatile
    private var active = false
    @Volatile
    private var destroyed = false

    /**
     * Raised by stop and destroy; start captures it, and any fetch, adoption or poll result tagged
     * with an older value is discarded. Read and written under stateLock.
     */
    private var generation = 0L
    /**
     * Last tracker result, which adoptManifest compares against; clearing it on stop or destroy
     * makes the next start report configuration issues again.
     */
    private var lastConfigurationsResult: ExternalVendorConfigurationsResult? = null

    init {
        // A blank URL throws IllegalArgumentException during construction, before the manifest
        // source is configured.
        require(config.manifestUrl.isNotBlank()) {
            "OptiViewAdsExternalVendors requires a non-blank manifestUrl."
        }
        manifestSource.setManifestUrl(config.manifestUrl)
        // Both interceptors report through emitDiagnostic, so their problems are buffered and
        // reach handlers like any other diagnostic.
        manifestSource.setManifestInterceptor(config.interceptManifestResponse) { code, message, context ->
            emitDiagnostic(code, message, context)
        }
        manifestSource.setManifestRequestInterceptor(config.interceptManifestRequest) { code, message, context ->
            emitDiagnostic(code, message, context)
        }
    }

    /**
     * Returns at once if destroyed or already active. The generation is read under the lock and
     * checked again under the mutex, so a stop between the two makes start return without
     * fetching. Fetch failures are rethrown to the caller after a diagnostic.
     */
    suspend fun start() {
        val startGeneration = synchronized(stateLock) {
            if (destroyed || active) return
            generation
        }

        generationMutex.withLock {
            if (active) return
            if (!isCurrentGeneration(startGeneration)) return
            startGeneration(startGeneration)
        }
    }

    /**
     * Unlike destroy, keeps listeners and leaves the object restartable; raising the generation
     * makes any start still in flight discard its manifest.
     */
    fun stop() {
        synchronized(stateLock) {
            if (destroyed) return
            generation += 1
            active = false
            manifestSource.reset()
            configurationTracker.reset()
            lastConfigurationsResult = null
        }
    }

    /**
     * Terminal: later calls to start, the update methods and the listener adders return early. The
     * source is destroyed and the handlers are cleared after the lock is released.
     */
    fun destroy() {
        synchronized(stateLock) {
            if (destroyed) return
            generation += 1
            active = false
            destroyed = true
            manifestSource.reset()
            configurationTracker.reset()
            lastConfigurationsResult = null
        }
        manifestSource.destroy()
        eventHandlers.clear()
        diagnosticHandlers.clear()
    }

    /**
     * Returns null while inactive. Parameters are resolved again on every call, and the first
     * entry whose provider matches wins.
     */
    fun getExternalVendorConfiguration(provider: String): ExternalVendorConfiguration? {
        if (!active || destroyed) return null
        return configurationTracker.entries.firstOrNull { configuration ->
            configuration.provider == provider
        }?.toPublicConfiguration()
    }

    fun getExternalVendorConfiguration(): List<ExternalVendorConfiguration> {
        if (!active || destroyed) return emptyList()
        return configurationTracker.entries.map { configuration ->
            configuration.toPublicConfiguration()
        }
    }

    /**
     * Replaces the whole set rather than merging: after {a=1} and then {b=2}, only b remains.
     */
    fun updateAssetParameters(params: Map<String, String>) {
        if (destroyed) return
        assetParameters = params.toMap()
    }

    /**
     * Merges into the current macros: a null value removes the key, and a non-null value replaces
     * it.
     */
    fun updateAssetParameterMacros(updates: Map<String, (() -> String)?>) {
        if (destroyed) return
        val macros = assetParameterMacros.toMutableMap()
        for ((key, value) in updates) {
            if (value == null) {
                macros.remove(key)
            } else {
                // Wrapped so the caller's resolver runs at lookup time and its string or null
                // result is converted by AssetParameterMacroValue.of.
                macros[key] = { resolveMacro(value) }
            }
        }
        assetParameterMacros = macros
    }

    fun updateAssetParameterMacroValues(updates: Map<String, (() -> AssetParameterMacroValue)?>) {
        if (destroyed) return
        val macros = assetParameterMacros.toMutableMap()
        for ((key, value) in updates) {
            // Value resolvers are stored as given, so they may return Unresolved and fall back to
            // a built-in.
            if (value == null) macros.remove(key) else macros[key] = value
        }
        assetParameterMacros = macros
    }

    fun addEventListener(
        event: OptiViewAdsEventType,
        handler: (OptiViewAdsEvent) -> Unit,
    ) {
        // Only configuration-change listeners are kept, and other types are ignored. A
        // LinkedHashSet registers a handler once and calls handlers in the order they were added.
        if (destroyed || event != OptiViewAdsEventType.EXTERNALVENDORCONFIGURATIONCHANGE) return
        eventHandlers.add(handler)
    }

    fun removeEventListener(
        event: OptiViewAdsEventType,
        handler: (OptiViewAdsEvent) -> Unit,
    ) {
        // Removal still works after destroy, unlike adding.
        if (event != OptiViewAdsEventType.EXTERNALVENDORCONFIGURATIONCHANGE) return
        eventHandlers.remove(handler)
    }

    fun onDiagnostic(handler: (DiagnosticEvent) -> Unit) {
        if (destroyed) return
        diagnosticHandlers.add(handler)
    }

    fun offDiagnostic(handler: (DiagnosticEvent) -> Unit) {
        diagnosticHandlers.remove(handler)
    }

    /**
     * The chaining, tune-in and insertion fields are fixed for this mode, and gam.configured only
     * reports whether any asset parameters are set.
     */
    fun exportDiagnostics(): DiagnosticReport = DiagnosticReport(
        sdkVersion = SDK_VERSION,
        generatedAt = clock.now(),
        userAgent = System.getProperty("http.agent"),
        config = ConfigSummary(
            manifestOrigin = resolveUrlOrigin(config.manifestUrl),
            adPreload = "n/a",
            adInsertion = "n/a",
            chainingEnabled = false,
            chainingMaxGapSeconds = 0.0,
            tuneInEnabled = false,
            tuneInMinBreakDurationSeconds = 0.0,
            ptsSource = null,
            gam = GamSummary(hasAssetParameters = assetParameters.isNotEmpty()),
            mode = "external-vendors",
        ),
        diagnostics = diagnosticBuffer.all,
    )

    /**
     * Cancellation is rethrown only while this generation is current, so cancellation caused by a
     * stop or destroy is absorbed. Other failures under the current generation reset the source,
     * clear active, emit a diagnostic with the source's last failure context and are rethrown.
     * Failures from a stale generation are dropped silently.
     */
    private suspend fun startGeneration(expectedGeneration: Long) {
        try {
            manifestSource.setManifestUrl(config.manifestUrl)
            val manifest = manifestSource.fetchManifest()
            activateCurrentManifest(manifest, expectedGeneration)
        } catch (error: CancellationException) {
            if (isCurrentGeneration(expectedGeneration)) throw error
        } catch (error: Exception) {
            val shouldReport = synchronized(stateLock) {
                if (!destroyed && expectedGeneration == generation) {
                    manifestSource.reset()
                    active = false
                    true
                } else {
                    false
                }
            }
            if (!shouldReport) return
            emitDiagnostic(
                "DA-MANIFEST-FETCH-FAILED",
                error.message ?: error.toString(),
                manifestSource.takeLastFailure()?.toContext(),
            )
            throw error
        }
    }

    private fun isCurrentGeneration(expectedGeneration: Long): Boolean = synchronized(stateLock) {
        !destroyed && expectedGeneration == generation
    }

    /**
     * Returns false, without activating or polling, when the generation changed before or during
     * adoption.
     */
    private fun activateCurrentManifest(manifest: BreakManifest, expectedGeneration: Long): Boolean {
        synchronized(stateLock) {
            if (destroyed || expectedGeneration != generation) return false
            adoptManifest(manifest, true)
            // Checked again because adoptManifest can reach listener code through the tracker
            // callback while this thread holds the reentrant lock, and a stop or destroy called
            // from there changes the generation.
            if (destroyed || expectedGeneration != generation) return false
            active = true
            manifestSource.setActive(false)
            // Polled manifests are adopted only while this generation is active, with forceReport
            // false. Poll errors produce a diagnostic only and leave active unchanged.
            manifestSource.startPolling(
                { polledManifest: BreakManifest ->
                    synchronized(stateLock) {
                        if (!destroyed && active && expectedGeneration == generation) {
                            adoptManifest(polledManifest, false)
                        }
                    }
                },
                { error: Throwable ->
                    if (isCurrentGeneration(expectedGeneration)) {
                        emitDiagnostic(
                            "DA-MANIFEST-FETCH-FAILED",
                            error.message ?: error.toString(),
                            manifestSource.takeLastFailure()?.toContext(),
                        )
                    }
                },
            )
            return true
        }
    }

    // Issues are reported on first adoption and afterwards only when they change.
    private fun adoptManifest(manifest: BreakManifest, forceReport: Boolean) {
        val previous = lastConfigurationsResult
        val result = configurationTracker.adopt(manifest)
        // If the previous result had 2 invalid entries and no duplicates and the new one matches,
        // a poll reports nothing; if the invalid count becomes 3, both kinds of issue are reported
        // again.
        val changed = previous == null ||
            previous.invalidCount != result.invalidCount ||
            previous.duplicateProviders != result.duplicateProviders
        if (forceReport || changed) {
            reportConfigurationIssues(result)
        }
        lastConfigurationsResult = result
    }

    private fun reportConfigurationIssues(result: ExternalVendorConfigurationsResult) {
        if (result.invalidCount > 0) {
            // A count of 1 gives "Ignored 1 invalid external vendorConfiguration entry."; a count
            // of 2 uses "entries".
            val noun = if (result.invalidCount == 1) "entry" else "entries"
            emitDiagnostic(
                "DA-EXTERNAL-VENDOR-INVALID",
                "Ignored ${result.invalidCount} invalid external vendorConfiguration $noun.",
                mapOf("count" to result.invalidCount),
            )
        }
        if (result.duplicateProviders.isNotEmpty()) {
            emitDiagnostic(
                "DA-EXTERNAL-VENDOR-DUPLICATE",
                "Ignored duplicate external vendorConfiguration entries for providers: " +
                    result.duplicateProviders.joinToString(", ") + ".",
                mapOf("providers" to result.duplicateProviders),
            )
        }
    }

    // User resolvers take precedence; a built-in value is used when they stay unresolved.
    private fun CoreExternalVendorConfiguration.toPublicConfiguration(): ExternalVendorConfiguration {
        // Built once per lookup, so the user agent is read fresh each time.
        val builtins = OptiViewAssetParameterMacros.ALL.associateWith { macro ->
            { builtinMacroValue(macro) }
        }
        val macros = builtins.toMutableMap()
        for ((macro, resolver) in assetParameterMacros) {
            val builtin = builtins[macro]
            // If a user resolver for the user-agent macro returns Unresolved, the built-in value
            // taken from http.agent is used. User macros with no built-in of the same name have no
            // fallback, so Unresolved passes through.
            macros[macro] = { resolve(resolver, builtin) }
        }
        val resolved = resolveExternalVendorParameters(
            this,
            // The app's asset parameters, not the entry's own.
            this@OptiViewAdsExternalVendors.assetParameters,
            macros,
        ).configuration
        return ExternalVendorConfiguration(
            resolved.provider,
            resolved.assetParameters.toMap(),
        )
    }

    /**
     * The player height and width macros are Empty, and any other name is Unresolved, which leaves
     * that macro to the resolution step.
     */
    private fun builtinMacroValue(macro: String): AssetParameterMacroValue = when (macro) {
        "\$OPTIVIEW_USER_AGENT\$" ->
            builtinExternalVendorMacroValue(System.getProperty("http.agent"))
        "\$OPTIVIEW_PLAYER_HEIGHT\$",
        "\$OPTIVIEW_PLAYER_WIDTH\$" -> AssetParameterMacroValue.Empty
        else -> AssetParameterMacroValue.Unresolved
    }

    private fun resolve(
        resolver: () -> AssetParameterMacroValue,
        fallbackResolver: (() -> AssetParameterMacroValue)?,
    ): AssetParameterMacroValue {
        val value = resolver()
        if (value is AssetParameterMacroValue.Unresolved && fallbackResolver != null) {
            return fallbackResolver()
        }
        return value
    }

    private fun resolveMacro(resolver: () -> String?): AssetParameterMacroValue =
        AssetParameterMacroValue.of(resolver())

    private fun emitDiagnostic(code: String, message: String, context: Map<String, Any?>?) {
        // Codes missing from the table fall back to INFO level and the LIFECYCLE category.
        val info = DIAGNOSTIC_CODES[code]
        val event = DiagnosticEvent(
            clock.now(),
            info?.level ?: DiagnosticLevel.INFO,
            code,
            info?.category ?: DiagnosticCategory.LIFECYCLE,
            message,
            context,
        )
        diagnosticBuffer.record(event)
        // Handlers are called from a snapshot, so one can add or remove handlers during dispatch.
        // A throwing handler is logged and skipped, so the rest still run.
        for (handler in diagnosticHandlers.toList()) {
            try {
                handler(event)
            } catch (error: Throwable) {
                logDebug("Diagnostic handler error")
            }
        }
        if (config.debug) {
            logDebug("$code $message")
        }
    }

    private fun emitConfigurationChange(event: ExternalVendorConfigurationChangeEvent) {
        // After destroy, changes are neither recorded nor dispatched. Otherwise each change is
        // buffered as an EVENT diagnostic before listeners run.
        if (destroyed) return
        diagnosticBuffer.record(
            DiagnosticEvent(
                event.timestamp,
                DiagnosticLevel.INFO,
                "DA-EVENT",
                DiagnosticCategory.EVENT,
                "SDK event: ${event.type.value}",
                mapOf("eventType" to event.type.value),
            )
        )
        for (handler in eventHandlers.toList()) {
            try {
                handler(event)
            } catch (error: Throwable) {
                logDebug("Event handler error")
            }
        }
    }

    /**
     * Prints to standard output only when debug is enabled.
     */
    private fun logDebug(message: String) {
        if (!config.debug) return
        println("[OptiViewAdsExternalVendors] $message")
    }
}

/**
 * Merges string macros, each wrapped via [AssetParameterMacroValue.of], with typed macros; typed macros win on key
 * collisions.
 */
internal fun mergeMacros(
    macros: Map<String, () -> String>,
    extra: Map<String, () -> AssetParameterMacroValue>,
): Map<String, () -> AssetParameterMacroValue> =
    macros.mapValues { (_, f) -> { AssetParameterMacroValue.of(f()) } } + extra

/** Wraps a built-in vendor value as text, or [AssetParameterMacroValue.Unresolved] when it is absent. */
internal fun builtinExternalVendorMacroValue(value: String?): AssetParameterMacroValue =
    if (value != null) AssetParameterMacroValue.Text(value) else AssetParameterMacroValue.Unresolved
