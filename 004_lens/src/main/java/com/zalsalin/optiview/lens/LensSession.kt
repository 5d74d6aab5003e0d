package com.zalsalin.optiview.lens

/** A single telemetry session. */
class LensSession(val sessionId: String)
