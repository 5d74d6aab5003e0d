/*
 * Session handle that exposes its ID; only this module can construct it.
 */
package com.zalsalin.optiview.lens

class LensSession internal constructor(
    val sessionId: String,
)
