/*
 * Reports the Ads SDK session lifecycle to the lens. startSession joins the "ads" namespace on
 * first use through ensureHandle, and the calls then go to that handle. A join is never tried
 * again once there is a handle, destroy has run, or a join has failed. A backend-selection failure
 * is logged, and the join is still attempted. Every call into the lens is wrapped, so exceptions
 * reach only the log callback.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.lens.Lens
import com.zalsalin.optiview.lens.LensBatch
import com.zalsalin.optiview.lens.LensHandle
import com.zalsalin.optiview.lens.LensJoinOptions

const val LENS_NAMESPACE = "ads"

val LENS_BATCH = LensBatch.Builder().maxEvents(10).maxDelayMs(60000L).build()

/** Join options for the `"ads"` lens namespace, forwarding the player ref. */
fun lensJoinOptions(player: Any? = null): LensJoinOptions =
    LensJoinOptions.Builder(LENS_NAMESPACE).player(player).batch(LENS_BATCH).build()

/**
 * Default [LensSessionReporter] for the Ads SDK. Joins the lens lazily on the first session start,
 * pins the `"ads"` namespace and forwards the player ref. Construction does no I/O.
 * Failures are reported through [log] and never thrown.
 */
class LensReporter(
    private val log: (String) -> Unit = { /* discard */ },
    internal val player: Any? = null,
) : LensSessionReporter {
    private var joinFailed = false
    private var destroyed = false

    override var handle: LensHandle? = null
        private set

    private fun ensureHandle(): LensHandle? {
        if (handle != null || destroyed || joinFailed) return handle
        try {
            configureLensBackend()
        } catch (e: Throwable) {
            log("Lens backend selection failed: $e")
        }
        try {
            handle = Lens.join(lensJoinOptions(player))
        } catch (e: Throwable) {
            joinFailed = true
            log("Lens join failed: $e")
        }
        return handle
    }

    override fun startSession() {
        ensureHandle()?.let {
            try { it.startSession() } catch (e: Throwable) { log("Lens session start failed: $e") }
        }
    }

    override fun endSession() {
        // This never joins, so ending before any successful start, or after destroy, does nothing.
        handle?.let { try { it.endSession() } catch (e: Throwable) { log("Lens session end failed: $e") } }
    }

    override fun destroy() {
        destroyed = true
        val current = handle
        // The handle is cleared before dispose, so a dispose that throws still leaves no handle
        // behind.
        handle = null
        current?.let { try { it.dispose() } catch (e: Throwable) { log("Lens dispose failed: $e") } }
    }
}
