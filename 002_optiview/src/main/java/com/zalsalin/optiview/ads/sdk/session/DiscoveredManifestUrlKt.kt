/*
 * Resolves the break-manifest URL for session start and reacts when the player's discovered URL
 * changes afterwards. A non-blank `config.manifestUrl` is used at once. Otherwise discovery must
 * be enabled in `DiscoveryDeps` and the player must implement `AdsManifestUrlDiscovery`. A settled
 * discovery state is used directly. A `Pending` state is awaited, bounded by `deps.timeoutMs`,
 * through both a player listener and a `SessionState` waiter. After startup,
 * `onDiscoveredAdsManifestUrlChanged` reads the same `SessionState` flags
 * (`manifestUrlFromDiscovery`, `sessionActive`, `resolvedManifestUrl`) to launch a restart or end
 * the session.
 */
@file:JvmName("DiscoveredManifestUrlKt")

package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.AdsManifestUrlDiscovery
import com.zalsalin.optiview.ads.core.DiscoveredAdsManifestUrl
import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.sdk.SessionConfig
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Default for `DiscoveryDeps.timeoutMs`; `DISCOVERY_TIMEOUT_MESSAGE` quotes this value as 10 s.
 */
internal const val DISCOVERY_WAIT_TIMEOUT_MS = 10_000L
internal const val MANIFEST_URL_REQUIRED_MESSAGE =
    "[OptiViewAds] startSession requires a manifestUrl (the full break-manifest URL)."
internal const val NO_DISCOVERED_URL_MESSAGE =
    "[OptiViewAds] startSession has no manifestUrl and the player discovered no ads manifest URL."
internal const val DISCOVERY_TIMEOUT_MESSAGE =
    "[OptiViewAds] startSession has no manifestUrl and no ads manifest URL was discovered within 10 s."

/**
 * Resolve the break-manifest URL used by session startup.
 *
 * Explicit config always wins. Otherwise the player discovery value is read/awaited only when
 * `deps.manifestUrlDiscovery` is enabled; disabled/unsupported/timeout/no-ads paths keep
 * the original `startSession` failure.
 *
 * Returns null when the wait was released early or a newer wait generation has started.
 */
internal suspend fun resolveDiscoveredManifestUrl(
    deps: DiscoveryDeps,
    player: PlayerAdapter,
    config: SessionConfig,
    waitToken: Long
): String? {
    // A blank or whitespace-only URL counts as absent, so "  " falls through to discovery.
    val explicitUrl = config.manifestUrl?.takeIf { it.isNotBlank() }
    if (explicitUrl != null) return config.manifestUrl

    // With discovery disabled, a missing URL fails exactly as before, with reason "disabled" in
    // the diagnostic.
    if (!deps.manifestUrlDiscovery) {
        deps.diagnose(
            "DA-MANIFEST-URL-UNAVAILABLE",
            "startSession has no manifestUrl and no discovered ads manifest URL could be used.",
            mapOf("reason" to "disabled")
        )
        throw IllegalArgumentException(MANIFEST_URL_REQUIRED_MESSAGE)
    }

    // An adapter without discovery support fails the same way, with reason "unsupported-adapter".
    val discoverable = player as? AdsManifestUrlDiscovery
    if (discoverable == null) {
        deps.diagnose(
            "DA-MANIFEST-URL-UNAVAILABLE",
            "startSession has no manifestUrl and no discovered ads manifest URL could be used.",
            mapOf("reason" to "unsupported-adapter")
        )
        throw IllegalArgumentException(MANIFEST_URL_REQUIRED_MESSAGE)
    }

    val currentDiscovery = discoverable.discoveredAdsManifestUrl
    // Only `Pending` waits; `Available` or `Unavailable` is used without suspending.
    val discovery = currentDiscovery.takeIf { it != DiscoveredAdsManifestUrl.Pending }
        ?: run {
            // The waiter always returns a non-null value, so null here means only that the timeout
            // elapsed.
            val waited = withTimeoutOrNull(deps.timeoutMs) {
                waitForDiscoveredManifestUrl(deps.state, discoverable)
            }
            if (waited == null) {
                deps.diagnose(
                    "DA-MANIFEST-URL-UNAVAILABLE",
                    "startSession has no manifestUrl and no discovered ads manifest URL could be used.",
                    mapOf("reason" to "timeout")
                )
                throw IllegalStateException(DISCOVERY_TIMEOUT_MESSAGE)
            }
            // The session state released the waiter, so startup is abandoned silently with no
            // diagnostic.
            if (waited == DiscoveryWaitCancelled) return null
            // Any other non-discovery value falls back to `currentDiscovery`, which is `Pending`
            // here and ends in the no-ads failure below.
            waited as? DiscoveredAdsManifestUrl ?: currentDiscovery
        }

    // Applied to both the immediate and the awaited path, so a result from an older wait
    // generation is discarded.
    if (deps.state.discoveryWaitGeneration != waitToken) return null

    // `Pending` can arrive here only through the fallback above, and it is treated like
    // `Unavailable`.
    return when (discovery) {
        is DiscoveredAdsManifestUrl.Available -> {
            deps.diagnose(
                "DA-MANIFEST-URL-DISCOVERED",
                "startSession uses the ads manifest URL the player discovered.",
                mapOf("manifestUrl" to discovery.url, "source" to "player-discovery")
            )
            discovery.url
        }
        DiscoveredAdsManifestUrl.Pending, DiscoveredAdsManifestUrl.Unavailable -> {
            deps.diagnose(
                "DA-MANIFEST-URL-UNAVAILABLE",
                "startSession has no manifestUrl and no discovered ads manifest URL could be used.",
                mapOf("reason" to "no-ads")
            )
            throw IllegalStateException(NO_DISCOVERED_URL_MESSAGE)
        }
    }
}

/**
 * Suspends until the player reports a settled discovery state or the session state releases the
 * waiter. Both registrations are removed on every exit.
 */
private suspend fun waitForDiscoveredManifestUrl(
    state: SessionState,
    discovery: AdsManifestUrlDiscovery
): Any {
    // No-op defaults let the `finally` block run even if suspension fails before both
    // registrations exist.
    var unsubscribe: () -> Unit = {}
    var removeWaiter: () -> Unit = {}

    try {
        // Three sources can resume the wait: the player change listener, the session waiter, or
        // the initial check below.
        return suspendCancellableCoroutine<Any> { continuation ->
            // A `Pending` report keeps waiting; a later report after the first resume is ignored.
            unsubscribe = discovery.onDiscoveredAdsManifestUrlChange { next ->
                if (next !is DiscoveredAdsManifestUrl.Pending && continuation.isActive) continuation.resume(next)
            }
            // A released waiter resumes the wait with `DiscoveryWaitCancelled`.
            removeWaiter = state.addDiscoveryWaiter {
                if (continuation.isActive) continuation.resume(DiscoveryWaitCancelled)
            }
            // Re-read after registering, so a change that landed between the caller's `Pending`
            // read and subscribing is not missed.
            val initial = discovery.discoveredAdsManifestUrl
            if (initial !is DiscoveredAdsManifestUrl.Pending && continuation.isActive) {
                continuation.resume(initial)
            }
        }
    } finally {
        // Runs on resume, on timeout cancellation and on caller cancellation alike.
        unsubscribe()
        removeWaiter()
    }
}

/**
 * React to a post-attach discovery transition while the SDK-resolved discovered URL is
 * active. A changed URL restarts the session; no-ads quietly ends the session and emits no
 * separate diagnostic.
 */
internal fun onDiscoveredAdsManifestUrlChanged(
    newState: DiscoveredAdsManifestUrl,
    deps: DiscoveryDeps,
    scope: CoroutineScope,
    restartSession: suspend (SessionConfig) -> Unit,
    endSession: (String) -> Unit,
) {
    val state = deps.state
    // Sessions started with an explicit URL, or no longer active, ignore discovery changes.
    if (!state.manifestUrlFromDiscovery || !state.sessionActive) return

    when (newState) {
        is DiscoveredAdsManifestUrl.Available -> {
            val active = state.sessionConfig ?: return
            // Re-announcing the URL already in use causes no restart.
            if (newState.url == state.resolvedManifestUrl) return
            // The restart runs later in `scope` with the current config, so this function returns
            // before it starts.
            scope.launch { restartSession(active) }
        }
        DiscoveredAdsManifestUrl.Unavailable -> {
            scope.launch { endSession("break-ended") }
        }
        // `Pending` leaves the session running on its current URL.
        DiscoveredAdsManifestUrl.Pending -> Unit
    }
}
