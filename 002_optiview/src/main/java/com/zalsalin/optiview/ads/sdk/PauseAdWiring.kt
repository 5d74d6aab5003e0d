/*
 * Connects a pause-ad controller and a renderer both ways. Controller show, hide and resume-reveal
 * events drive the renderer, and the renderer reports creative resolution and creative end back to
 * the controller.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.PauseAdController
import com.zalsalin.optiview.ads.core.PauseAdResolution

/** Wires a pause-ad controller and a renderer to each other's callbacks. */
fun connectPauseAd(
    controller: PauseAdController,
    renderer: AdRenderer,
    diagnose: (String, String, Map<String, Any?>?) -> Unit,
) {
    // The hide and reveal callbacks ignore their string argument.
    controller.setCallbacks(
        onShow = { resolution: PauseAdResolution -> renderer.showPauseAd(resolution) },
        onHide = { _: String -> renderer.hidePauseAd() },
        onResumeAllowed = { _: String -> renderer.revealPauseAdResume() },
        diagnose = diagnose,
    )
    renderer.setPauseAdCreativeResolvedCallback { id, resolution ->
        controller.onCreativeResolved(id, resolution)
    }
    renderer.setPauseAdCreativeEndedCallback { id -> controller.onCreativeEnded(id) }
}
