/*
 * Decides whether external (AirPlay) playback may proceed, based on the break timeline. Setting
 * `managed` seeds the adapter to disallow. Player change events go through `onPlayerChange`, which
 * turns a state transition into a trigger and evaluates it against `decideExternalPlaybackGuard`.
 * An allowed decision is handed to `onAllowed`. A blocked one is remembered in `breakBlocked`, so
 * that `handleBreakEnded` can re-evaluate. `dispose` or `managed = false` re-enables playback only
 * if this gate disabled it.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.ExternalPlaybackChange
import com.zalsalin.optiview.ads.core.ExternalPlaybackGuardInput
import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.core.SsbSwitchPhase
import com.zalsalin.optiview.ads.core.decideExternalPlaybackGuard
import com.zalsalin.optiview.ads.core.resolveExternalPlaybackRequestTrigger
import com.zalsalin.optiview.ads.core.shouldEvaluateExternalPlaybackRequest

/**
 * Watches the PlayerAdapter's AirPlay state: inside a break (or within
 * `blockBeforeBreakSec` of one) external playback is disallowed; outside that
 * window it is allowed. While managed it seeds the adapter to disallow.
 * No-op when the adapter has no AirPlay support.
 */
internal class ExternalPlaybackGate(
    private val player: PlayerAdapter,
    private val blockBeforeBreakSec: Double,
    private val timeline: () -> GuardTimeline,
    private val diagnose: (String, String, Map<String, Any?>?) -> Unit,
    private val onAllowed: (String) -> Unit,
    private val ssbSwitchPhase: () -> SsbSwitchPhase? = { null },
) {
    // True only when requested and the adapter reports an external playback state.
    private var managedFlag = false
    // Records that this gate disabled external playback, so it is re-enabled exactly once and only
    // for the gate's own change.
    private var externalPlaybackDisabled = false
    // Previous state string fed into trigger resolution; it starts as "inactive".
    private var lastPlaybackState: String = "inactive"
    // Set when a request was blocked; cleared on allow, on "inactive", on unmanage, or when the
    // break ends without a live connection.
    private var breakBlocked = false

    var managed: Boolean
        get() = managedFlag
        set(value) {
            // A null state means no AirPlay support. For example, `managed = true` on such an
            // adapter leaves the flag false and makes no adapter call.
            val next = value && player.externalPlaybackState != null
            managedFlag = next
            if (next) {
                // Repeated `managed = true` does not call the adapter again.
                if (!externalPlaybackDisabled) {
                    player.setExternalPlaybackAllowed(false)
                    externalPlaybackDisabled = true
                }
            } else {
                breakBlocked = false
                if (externalPlaybackDisabled) {
                    externalPlaybackDisabled = false
                    player.setExternalPlaybackAllowed(true)
                }
            }
        }

    fun onPlayerChange(data: Any?) {
        // Payloads other than `ExternalPlaybackChange` are ignored with no diagnostic.
        val change = data as? ExternalPlaybackChange ?: return
        diagnose(
            "DA-EXTERNAL-PLAYBACK-CHANGED",
            "External playback ${change.state}",
            mapOf("state" to change.state, "target" to change.target)
        )
        // Computed before `lastPlaybackState` is updated, so it sees the old-to-new transition.
        val trigger = resolveExternalPlaybackRequestTrigger(
            change.state,
            lastPlaybackState,
            breakBlocked
        )
        lastPlaybackState = change.state
        when {
            trigger != null -> evaluatePlaybackRequest(trigger)
            // A transition to "inactive" without a trigger clears any remembered block.
            change.state == "inactive" -> breakBlocked = false
        }
    }

    /** Re-evaluate once a break's guard window closes. Only a tracked
     *  break-time block is cleared here. */
    fun handleBreakEnded() {
        if (!breakBlocked) return
        val state = player.externalPlaybackState
        // If nothing is connecting or active, the block is simply cleared without evaluation.
        if (state != "connecting" && state != "active") {
            breakBlocked = false
            return
        }
        evaluatePlaybackRequest("break-ended")
    }

    // Same guard input as `evaluatePlaybackRequest`, but it ignores `managed` and the SSB phase
    // and changes no state.
    fun isAllowedNow(): Boolean {
        val tl = timeline()
        return decideExternalPlaybackGuard(
            ExternalPlaybackGuardInput(
                activeBreakId = tl.activeBreakId,
                nextBreakId = tl.nextBreakId,
                secondsUntilNextBreak = tl.secondsUntilNextBreak,
                blockBeforeBreakSec = blockBeforeBreakSec
            )
        ).allowed
    }

    // Same effect as `managed = false`, but it does not read the adapter's state.
    fun dispose() {
        managedFlag = false
        breakBlocked = false
        if (externalPlaybackDisabled) {
            externalPlaybackDisabled = false
            player.setExternalPlaybackAllowed(true)
        }
    }

    private fun evaluatePlaybackRequest(trigger: String) {
        if (!managedFlag) return
        // The default phase supplier returns null.
        if (!shouldEvaluateExternalPlaybackRequest(ssbSwitchPhase())) return
        val tl = timeline()
        val decision = decideExternalPlaybackGuard(
            ExternalPlaybackGuardInput(
                activeBreakId = tl.activeBreakId,
                nextBreakId = tl.nextBreakId,
                secondsUntilNextBreak = tl.secondsUntilNextBreak,
                blockBeforeBreakSec = blockBeforeBreakSec
            )
        )
        // The allowed path leaves the adapter untouched; acting on the trigger is up to
        // `onAllowed`.
        if (decision.allowed) {
            breakBlocked = false
            onAllowed(trigger)
            return
        }
        // The adapter is not changed here; the flag lets a later break end re-evaluate.
        breakBlocked = true
        diagnose(
            "DA-EXTERNAL-PLAYBACK-BLOCKED",
            "AirPlay blocked: ${decision.reason?.wireValue}",
            mapOf(
                "reason" to decision.reason?.wireValue,
                "breakId" to decision.breakId,
                "secondsUntilBreak" to tl.secondsUntilNextBreak,
                "trigger" to trigger
            )
        )
    }
}
