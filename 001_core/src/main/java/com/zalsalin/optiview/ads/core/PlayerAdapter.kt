/*
 * Defines the player contract the ad core drives. A small set of members has to be implemented:
 * position, duration, pause state, mute, volume, play, pause, seek, load, program date-time,
 * listeners and destroy. Every other member has a default that reports "unknown" or "not
 * supported" through null or false, or does nothing, so an adapter only overrides what its
 * platform provides. Callers can tell from those null and false results that a feature is missing
 * instead of guessing. Defaults can depend on one another: liveEdge uses seekableEnd and seekExact
 * uses seek, so overriding the base member changes the derived one too.
 */
package com.zalsalin.optiview.ads.core

/**
 * Adapter between the ad core and a platform player.
 */
interface PlayerAdapter {
    /**
     * Current playback position in seconds.
     */
    val currentTime: Double

    /**
     * Duration of current content in seconds.
     */
    val duration: Double

    /**
     * The player's live target duration in seconds, or `null` when unknown.
     */
    val targetDuration: Double?
        get() = null

    /**
     * Start of the seekable range in seconds, or `null` when not disclosed.
     */
    val seekableStart: Double?
        get() = null

    /**
     * End of the seekable range in seconds, or `null` when not disclosed.
     */
    val seekableEnd: Double?
        get() = null

    /**
     * Current live edge in seconds, or `null` when unknown. Defaults to [seekableEnd].
     */
    val liveEdge: Double?
        get() = seekableEnd

    /**
     * Whether the wrapped player is ready for seeks made by the core. Defaults to `true`.
     */
    val playbackReady: Boolean
        get() = true

    /**
     * Ask the player to adopt a live start offset. Returns `true` when the adapter
     * applied it; the default returns `false`.
     */
    fun requestLiveStartOffset(targetDurations: Double?, fallbackTargetDuration: Double?): Boolean {
        // Both arguments are ignored and nothing is changed. The false result tells the caller
        // that no live start offset was adopted, so it must keep its own handling.
        return false
    }

    /**
     * Whether playback is paused.
     */
    val paused: Boolean

    /**
     * Mute state of current content.
     */
    var muted: Boolean

    /**
     * Volume of current content.
     */
    var volume: Double

    /**
     * Pause playback.
     */
    fun pause()

    /**
     * Resume playback.
     */
    fun play()

    /**
     * Seek to a specific time in seconds of current content.
     * @param time Target time in seconds
     */
    fun seek(time: Double)

    /**
     * Whether the wrapped player can buffer a second source alongside the main one.
     * `null` when unknown.
     */
    val supportsParallelBuffering: Boolean?
        get() = null

    /**
     * Load a new media source.
     * @param url URL of the media source
     */
    fun load(url: String)

    /**
     * Ask the player to prebuffer the media at [url]. Defaults to a no-op.
     * @param url URL of the ad media source
     */
    fun preload(url: String) {}

    /**
     * Maximum seek position for live streams, or `null` when not provided.
     */
    val maxLiveSeekPosition: Double?
        get() = null

    /**
     * Whether the current content is live, or `null` when the adapter can't tell.
     */
    val isLive: Boolean?
        get() = null

    /**
     * Current playback rate (speed multiplier). Defaults to 1, and setting it is a
     * no-op unless an adapter overrides it.
     */
    var playbackRate: Double
        get() = 1.0
        set(value) {}

    /**
     * Request a media quality, or restore adaptive quality with `null`.
     * Returns whether the request was applied; the default applies nothing and
     * returns `false`.
     */
    fun setVideoQuality(quality: VideoQuality?): Boolean = false

    /**
     * Whether [currentTime] is relative to the seekable window. Defaults to `false`.
     */
    val positionIsWindowRelative: Boolean
        get() = false

    /**
     * The program date-time of the current playback position, in epoch
     * milliseconds, or `null` when unknown.
     */
    val programDateTime: Long?

    /**
     * Seek to the exact requested position. Defaults to [seek].
     * @param time Target position on this adapter's [currentTime] timeline, seconds
     */
    fun seekExact(time: Double) {
        // Without an override, an exact seek is only as precise as the adapter's seek, and any
        // change to seek also changes this method.
        seek(time)
    }

    /**
     * Call [onFrame] with each frame's time in epoch milliseconds and return a
     * closure that stops watching; `null` (the default) means no frame watcher.
     */
    fun watchFrames(onFrame: (epochMs: Double) -> Unit): (() -> Unit)? = null

    /**
     * Arm a callback: [onReached] fires when playback reaches [positionSec]. Return a
     * closure that disarms it; `null` (the default) means no watcher is armed.
     */
    fun watchPosition(positionSec: Double, onReached: () -> Unit): (() -> Unit)? = null

    /**
     * Add an event listener.
     */
    fun on(event: PlayerAdapterEvent, handler: (Any?) -> Unit)

    /**
     * Remove an event listener.
     */
    fun off(event: PlayerAdapterEvent, handler: (Any?) -> Unit)

    /**
     * URL of the current source, or `null` when the adapter doesn't expose it.
     */
    val sourceUrl: String? get() = null

    /**
     * Allow or forbid external playback of this player's video. A no-op by default.
     */
    fun setExternalPlaybackAllowed(allowed: Boolean) {}

    /** Vendor-managed external playback state, if the adapter exposes one. */
    val externalPlaybackState: String? get() = null

    /**
     * The underlying platform player, or `null` when not exposed.
     */
    val wrappedPlayer: Any? get() = null

    /**
     * Release the adapter's platform resources.
     */
    fun destroy()
}
