/*
 * Lets a renderer accept a resolver mapping a break to an end media time; passing null clears it.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.Break
import com.zalsalin.optiview.ads.core.OptiViewInternalApi

@OptiViewInternalApi
interface ResumeCueEndSourceRenderer {
    fun setResumeCueEndResolver(resolver: ((Break) -> Double?)?)
}
