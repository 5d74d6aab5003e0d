/*
 * Stands in for a platform ad renderer behind the SDK's AdRenderer: it "plays" a break by walking,
 * in real time, the assets of the variant selectVariantDetailed picks (an asset lasts its manifest
 * duration, else an equal share of the break), reporting ad start, time updates, quartiles (through
 * the GAM callbacks), ad end and one break end, or the chained successor. Content is paused while a
 * break plays and resumed after it (unless content has ended). skipBreak/abortBreak end the break
 * at once. Clicks go to the SDK's click handler; pause-ad show/hide and asset parameters are
 * recorded. Nothing is drawn or fetched; GAM is off.
 */
package com.zalsalin.optiview.stubs

import com.zalsalin.optiview.ads.core.AssetParameterMacroValue
import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.GamSessionIdentity
import com.zalsalin.optiview.ads.core.PauseAdResolution
import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.core.selectVariantDetailed
import com.zalsalin.optiview.ads.sdk.AdRenderer
import com.zalsalin.optiview.ads.sdk.BreakPlaybackCallbacks
import com.zalsalin.optiview.ads.sdk.GamEventCallbacks
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CopyOnWriteArrayList

class StubAdRenderer(
    private val player: PlayerAdapter,
    /** Interval of ad time updates, ms. */
    private val tickMs: Long = 100,
) : AdRenderer {
    @Volatile private var playing = false
    @Volatile private var endSignal = CompletableDeferred<Unit>()
    private var chainResolver: ((String) -> Break?)? = null
    private var gamCallbacks: GamEventCallbacks? = null
    private var clickHandler: (() -> Unit)? = null

    /** Asset parameters handed in by the SDK (session ones, then updates merged over them). */
    @Volatile var assetParameters: Map<String, String> = emptyMap()
        private set

    /** Asset parameter macros handed in by the SDK (session ones, then updates merged over them). */
    @Volatile var assetParameterMacros: Map<String, (() -> AssetParameterMacroValue?)?> = emptyMap()
        private set

    /** Pause-ad log: "show:<asset id>" / "hide", in order. */
    val pauseAdLog = CopyOnWriteArrayList<String>()

    override fun initialize() {}
    override fun isAdPlaying(): Boolean = playing
    override fun isGamEnabled(): Boolean = false
    override suspend fun startGamSession(identity: GamSessionIdentity, assetParameters: Map<String, String>?) {}
    override fun endGamSession() {}
    override suspend fun preload(breakInfo: Break) {}
    override fun destroy() {}

    override fun setSessionAssetParameters(params: Map<String, String>?) {
        assetParameters = params ?: emptyMap()
    }

    override fun updateAssetParameters(params: Map<String, String>) {
        assetParameters = assetParameters + params
    }

    override fun setSessionAssetParameterMacros(macros: Map<String, () -> AssetParameterMacroValue?>) {
        assetParameterMacros = macros
    }

    override fun updateAssetParameterMacros(macros: Map<String, (() -> AssetParameterMacroValue)?>) {
        assetParameterMacros = assetParameterMacros + macros
    }

    override fun setChainResolver(resolver: ((String) -> Break?)?) {
        chainResolver = resolver
    }

    override fun setGamEventCallbacks(callbacks: GamEventCallbacks) {
        gamCallbacks = callbacks
    }

    override fun setAdClickHandler(handler: (() -> Unit)?) {
        clickHandler = handler
    }

    /** The viewer clicks the ad on screen. */
    fun click() {
        clickHandler?.invoke()
    }

    override fun showPauseAd(resolution: PauseAdResolution) {
        pauseAdLog += "show:${resolution.asset.id}"
    }

    override fun hidePauseAd() {
        pauseAdLog += "hide"
    }

    override fun skipBreak() {
        endSignal.complete(Unit)
    }

    override fun abortBreak(resumeOffsetSec: Double) = skipBreak()

    override suspend fun playBreak(breakInfo: Break, callbacks: BreakPlaybackCallbacks, effectiveDurationSec: Double?) {
        val end = CompletableDeferred<Unit>().also { endSignal = it }
        playing = true
        player.pause()
        var brk = breakInfo
        while (true) {
            val assets = selectVariantDetailed(brk, variantSelectionInputs()).selected?.assets.orEmpty()
            for ((i, asset) in assets.withIndex()) {
                if (end.isCompleted) break
                val n = assets.size
                val dur = asset.duration ?: (brk.duration / n)
                callbacks.onAdStart(brk, asset.id, i, n, null, asset)
                val startNs = System.nanoTime()
                var quartile = 0
                while (withTimeoutOrNull(tickMs) { end.await() } == null) {
                    val t = minOf(dur, (System.nanoTime() - startNs) / 1e9)
                    callbacks.onAdTimeUpdate(brk, asset.id, t, dur)
                    while (quartile < 3 && t >= dur * (quartile + 1) / 4) {
                        quartile++
                        val gam = gamCallbacks ?: continue
                        when (quartile) {
                            1 -> gam.onAdFirstQuartile(brk, asset.id, i, n)
                            2 -> gam.onAdMidpoint(brk, asset.id, i, n)
                            else -> gam.onAdThirdQuartile(brk, asset.id, i, n)
                        }
                    }
                    if (t >= dur) break
                }
                callbacks.onAdEnd(brk, asset.id, i, n, null, asset)
            }
            val next = if (end.isCompleted) null else chainResolver?.invoke(brk.id)
            if (next == null) break
            callbacks.onChainedBreakBegin(next)
            brk = next
        }
        playing = false
        callbacks.onBreakEnd(brk)
        if (!(player.currentTime >= player.duration)) player.play()
    }
}
