package com.zalsalin.optiview.ads.core

/** Insertion mode in force for a session. */
enum class EffectiveInsertionMode { OVERLAY, SHARED_ELEMENT }
