/*
 * Lets a renderer report mute and volume changes through one replaceable listener.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.OptiViewInternalApi

@OptiViewInternalApi
interface RendererAudioSource {
    var audioStateListener: ((muted: Boolean, volume: Double) -> Unit)?
}
