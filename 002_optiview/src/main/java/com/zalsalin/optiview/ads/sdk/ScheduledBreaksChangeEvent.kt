/*
 * Event carrying a list of scheduled breaks, with its type fixed to SCHEDULEDBREAKSCHANGE.
 */
package com.zalsalin.optiview.ads.sdk

data class ScheduledBreaksChangeEvent(val breaks: List<ScheduledBreak>, override val timestamp: Long) : OptiViewAdsEvent() {
    override val type: OptiViewAdsEventType = OptiViewAdsEventType.SCHEDULEDBREAKSCHANGE
}
