/*
 * Two-state consent value that callers pass to LensHandle.setConsent.
 */
package com.zalsalin.optiview.lens

enum class LensConsent { GRANTED, DENIED }
