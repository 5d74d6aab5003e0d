/*
 * Holds the session's mute and volume and applies requests to the renderer. When the renderer
 * can't report audio itself, requests are also applied to the player. Both local and
 * renderer-reported changes reach the changed callback.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.PlayerAdapter

class SessionAudioController(
    private val player: PlayerAdapter,
    private val renderer: AdRenderer,
    private val changed: (Boolean, Double) -> Unit
) {
    private val source = renderer as? RendererAudioSource
    var muted: Boolean = false
        private set
    var volume: Double = 1.0
        private set

    init {
        source?.audioStateListener = { m, v -> applyAudioState(m, v) }
    }

    /**
     * Renderer-reported values are stored and forwarded as given, without clamping.
     */
    private fun applyAudioState(muted: Boolean, volume: Double) {
        this.muted = muted
        this.volume = volume
        changed(muted, volume)
    }

    fun setAudio(muted: Boolean, volume: Double) {
        this.muted = muted
        // Volume is clamped before it reaches the player, renderer and callback, so 1.5 becomes
        // 1.0.
        this.volume = volume.coerceIn(0.0, 1.0)
        if (source == null) {
            player.muted = muted
            player.volume = this.volume
        }
        renderer.setAudio(muted, this.volume)
        changed(muted, this.volume)
    }

    fun dispose() {
        // Call this on teardown so the renderer stops updating this controller.
        source?.audioStateListener = null
    }
}
