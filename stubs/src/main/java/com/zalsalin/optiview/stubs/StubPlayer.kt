/*
 * Stands in for a platform video player behind the core PlayerAdapter (and AdsManifestUrlDiscovery):
 * a simulated stream of [duration] seconds (infinite = live) whose currentTime advances in real time
 * while playing; a live stream starts at its edge, its seekable window growing from [liveWindowSec].
 * It fires PLAYING, PAUSE, TIMEUPDATE (every 250 ms while playing), SEEKED (after WAITING while
 * playing), ENDED and VOLUMECHANGE; volume is clamped to 0..1. No media is decoded.
 */
package com.zalsalin.optiview.stubs

import com.zalsalin.optiview.ads.core.AdsManifestUrlDiscovery
import com.zalsalin.optiview.ads.core.DiscoveredAdsManifestUrl
import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.core.PlayerAdapterEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class StubPlayer(
    override val duration: Double = Double.POSITIVE_INFINITY,
    /** Live only: seconds of stream already behind the live edge at creation; playback starts at the edge. */
    private val liveWindowSec: Double = 0.0,
) : PlayerAdapter, AdsManifestUrlDiscovery {
    private val lock = Any()
    private val listeners = ConcurrentHashMap<PlayerAdapterEvent, CopyOnWriteArrayList<(Any?) -> Unit>>()
    private val discoveryListeners = CopyOnWriteArrayList<(DiscoveredAdsManifestUrl) -> Unit>()
    private val timer = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "stub-player").apply { isDaemon = true }
    }
    private var ticking: ScheduledFuture<*>? = null
    private val createdNs = System.nanoTime()
    private var position = if (duration.isInfinite()) liveWindowSec else 0.0
    private var playingSinceNs = 0L
    private var playing = false
    private var volumeLevel = 1.0
    private var mutedState = false

    override val currentTime: Double
        get() = synchronized(lock) {
            if (!playing) position
            else minOf(duration, position + (System.nanoTime() - playingSinceNs) / 1e9 * playbackRate)
        }

    override val paused: Boolean get() = synchronized(lock) { !playing }

    override val programDateTime: Long? get() = null

    override val isLive: Boolean get() = duration.isInfinite()

    override val seekableStart: Double? get() = if (isLive) 0.0 else null

    override val seekableEnd: Double? get() = if (isLive) liveWindowSec + (System.nanoTime() - createdNs) / 1e9 else null

    override var sourceUrl: String? = null
        private set

    override var muted: Boolean
        get() = mutedState
        set(value) {
            if (mutedState == value) return
            mutedState = value
            emit(PlayerAdapterEvent.VOLUMECHANGE, null)
        }

    override var volume: Double
        get() = volumeLevel
        set(value) {
            val clamped = value.coerceIn(0.0, 1.0)
            if (volumeLevel == clamped) return
            volumeLevel = clamped
            emit(PlayerAdapterEvent.VOLUMECHANGE, null)
        }

    override fun play() {
        synchronized(lock) {
            if (playing) return
            if (position >= duration) position = 0.0
            playing = true
            playingSinceNs = System.nanoTime()
            if (!timer.isShutdown) ticking = timer.scheduleAtFixedRate(::tick, 250, 250, TimeUnit.MILLISECONDS)
        }
        emit(PlayerAdapterEvent.PLAYING, null)
    }

    override fun pause() {
        if (stop()) emit(PlayerAdapterEvent.PAUSE, null)
    }

    override fun seek(time: Double) {
        val wasPlaying = synchronized(lock) {
            position = time.coerceIn(0.0, duration)
            playingSinceNs = System.nanoTime()
            playing
        }
        if (wasPlaying) emit(PlayerAdapterEvent.WAITING, null)
        emit(PlayerAdapterEvent.SEEKED, null)
        if (wasPlaying) emit(PlayerAdapterEvent.PLAYING, null)
    }

    override fun load(url: String) {
        stop()
        synchronized(lock) { position = 0.0 }
        sourceUrl = url
    }

    override fun on(event: PlayerAdapterEvent, handler: (Any?) -> Unit) {
        listeners.getOrPut(event) { CopyOnWriteArrayList() }.add(handler)
    }

    override fun off(event: PlayerAdapterEvent, handler: (Any?) -> Unit) {
        listeners[event]?.remove(handler)
    }

    override fun destroy() {
        stop()
        timer.shutdownNow()
        listeners.clear()
        discoveryListeners.clear()
    }

    /** Fires [event] to its listeners; lets a test act as the platform for ERROR, TIMEDMETADATA and the like. */
    fun emit(event: PlayerAdapterEvent, payload: Any? = null) {
        listeners[event]?.forEach { it(payload) }
    }

    override var discoveredAdsManifestUrl: DiscoveredAdsManifestUrl = DiscoveredAdsManifestUrl.Pending
        set(value) {
            field = value
            discoveryListeners.forEach { it(value) }
        }

    override fun onDiscoveredAdsManifestUrlChange(listener: (DiscoveredAdsManifestUrl) -> Unit): () -> Unit {
        discoveryListeners.add(listener)
        return { discoveryListeners.remove(listener) }
    }

    /** Freezes the position; true when the player was playing. */
    private fun stop(): Boolean = synchronized(lock) {
        if (!playing) return false
        position = currentTime
        playing = false
        ticking?.cancel(false)
        ticking = null
        true
    }

    private fun tick() {
        if (paused) return
        emit(PlayerAdapterEvent.TIMEUPDATE, null)
        if (currentTime >= duration && stop()) emit(PlayerAdapterEvent.ENDED, null)
    }
}
