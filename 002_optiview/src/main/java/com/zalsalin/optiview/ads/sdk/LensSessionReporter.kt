/*
 * Declares the start, end and destroy calls of a session reporter; handle defaults to null.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.lens.LensHandle

/**
 * Reports the Ads SDK's session lifecycle into the optiview lens namespace.
 */
interface LensSessionReporter {
    fun startSession()
    fun endSession()
    fun destroy()
    val handle: LensHandle? get() = null
}
