/*
 * Holds the mutable per-session flags, manifests, asset parameters, pre-roll hold bookkeeping and
 * discovery-wait tracking that several session components read and write. Volatile fields give
 * cross-thread visibility, while the remaining fields have no synchronization here.
 * effectiveDeliveryMode derives the reported mode, letting an SSB switch in progress override the
 * plain session delivery mode. Discovery waiters are callbacks registered through
 * addDiscoveryWaiter and invoked on every bumpDiscoveryWaitGeneration call until their returned
 * remover runs.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.AssetParameterMacroValue
import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.DeliveryMode
import com.zalsalin.optiview.ads.core.SessionDeliveryMode
import com.zalsalin.optiview.ads.core.SsbSwitchPhase
import com.zalsalin.optiview.ads.sdk.ConfigSummary
import com.zalsalin.optiview.ads.sdk.SessionConfig
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

/** Session-package alias for [SsbSwitchPhase]. */
typealias SsbPhase = SsbSwitchPhase

/** Per-session mutable state shared across session components. */
class SessionState {
    @Volatile
    var sessionActive: Boolean = false
    @Volatile
    var sessionGeneration: Long = 0
    @Volatile
    var adStartDelayElapsed: Boolean = false
    @Volatile
    var sessionDeliveryMode: DeliveryMode? = null
    @Volatile
    var steeredSsaiActive: Boolean = false
    @Volatile
    var ssb: SsbSwitchState? = null
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var configSummary: ConfigSummary
    var manifestOrigin: String? = null
    var sessionConfig: SessionConfig? = null
    @Volatile
    var resolvedManifestUrl: String? = null
    @Volatile
    var manifestUrlFromDiscovery: Boolean = false
    @Volatile
    var discoveryWaitGeneration: Long = 0

    /**
     * A concurrent key set lets callbacks be added or removed while a bump is iterating. That
     * iteration is weakly consistent, so a waiter added mid-bump may or may not be called.
     * Registering the same lambda twice stores it only once.
     */
    private val discoveryWaiters = ConcurrentHashMap.newKeySet<() -> Unit>()

    var sessionManifest: BreakManifest? = null
    var effectiveSessionManifest: BreakManifest? = null
    var activeEventId: String? = null
    val eventSessionPreloadKeys: MutableSet<String> = mutableSetOf()
    var pendingManifestUpdate: BreakManifest? = null
    var pendingChannelSwitch: BreakManifest? = null
    var runtimeAssetParameters: Map<String, String>? = null
    var runtimeAssetParameterMacros: Map<String, (() -> AssetParameterMacroValue)?> = emptyMap()
    var manifestAssetParameters: Map<String, String>? = null
    @Volatile
    var channelSwitchInFlight: Boolean = false
    var snapbackSeekInFlight: Boolean = false
    var heldImmediatePreRollId: String? = null
    var preRollContentHoldHandler: ((Any?) -> Unit)? = null
    var heldPreRollArmed: Boolean = false
    var heldPreRollWaitStartedAtMs: Long? = null
    var startDeadlineJob: Job? = null
    var contentReadySeen: Boolean = false
    val anvatoObservedLogged: MutableSet<String> = mutableSetOf()
    val seenManifestBreakIds: MutableSet<String> = mutableSetOf()

    /**
     * If ssb is non-null, this returns SSB whatever sessionDeliveryMode holds. If both ssb and
     * sessionDeliveryMode are null, it returns null.
     */
    val effectiveDeliveryMode: SessionDeliveryMode?
        get() = when {
            ssb != null -> SessionDeliveryMode.SSB
            else -> sessionDeliveryMode?.let { SessionDeliveryMode.of(it) }
        }

    /**
     * The counter is incremented before any callback runs, so waiters that read
     * discoveryWaitGeneration see the new value. Callbacks are not unregistered after they fire.
     */
    fun bumpDiscoveryWaitGeneration() {
        discoveryWaitGeneration++
        discoveryWaiters.forEach { it() }
    }

    fun addDiscoveryWaiter(notify: () -> Unit): () -> Unit {
        discoveryWaiters.add(notify)
        // Callers keep this lambda and invoke it to stop receiving notifications.
        return { discoveryWaiters.remove(notify) }
    }
}
