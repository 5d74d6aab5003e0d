package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.BreakManifest

/**
 * Provides the manifest to the orchestrator.
 */
internal interface ManifestSource {
    /** Set the manifest URL. Call before starting polling. */
    fun setManifestUrl(url: String)

    /**
     * Fire a single manifest fetch immediately.
     *
     * @return The parsed manifest.
     */
    suspend fun fetchManifest(): BreakManifest

    /**
     * Start periodic polling.
     *
     * The caller passes the handlers for updates and errors.
     */
    fun startPolling(onUpdate: (BreakManifest) -> Unit, onError: (Throwable) -> Unit)

    /** The interval the poll loop is currently sleeping, in seconds (null if no pace is tracked). */
    val currentPollingIntervalSeconds: Double?
        get() = null

    /** Turn polling on or off. */
    fun setActive(active: Boolean)

    /**
     * Rebase (seek reset).
     */
    fun reset()

    /** Tear down all state. */
    fun destroy()

    /**
     * Take the attribution facts for the most recent manifest fetch, if any. Returns null by default.
     */
    fun takeLastFailure(): ManifestFetchEvidence? = null

    /**
     * Hands a manifest interceptor and a diagnostic callback to the source. Nullable: null clears
     * the interceptor. No-op by default.
     */
    fun setManifestInterceptor(
        interceptor: (suspend (BreakManifest, ManifestInterceptContext) -> BreakManifest)?,
        diagnose: (code: String, message: String, context: Map<String, Any?>) -> Unit
    ) {}

    /**
     * Hands a pre-request interceptor and a diagnostic callback to the source. Nullable: null clears
     * the interceptor. No-op by default.
     */
    fun setManifestRequestInterceptor(
        interceptor: (suspend (ManifestRequest, ManifestRequestContext) -> ManifestRequestResult?)?,
        diagnose: (code: String, message: String, context: Map<String, Any?>) -> Unit
    ) {}

}
