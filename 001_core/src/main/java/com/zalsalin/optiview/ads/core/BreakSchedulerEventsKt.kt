/*
 * Decides whether a break's trigger can be scheduled. Non-event starts and START/END events pass,
 * while other events are rejected and reported once, using a set of break ids the caller owns.
 */
@file:JvmName("BreakSchedulerEventsKt")

package com.zalsalin.optiview.ads.core

/**
 * Gates a `START`/`END` event trigger. Any other event trigger (an event type we can't schedule)
 * is not handled by this scheduler, so the break is ignored — with ONE diagnostic per break-id.
 */
fun isSchedulableEvent(
  breakInfo: Break,
  unsupportedEventBreakIds: MutableSet<String>,
  diagnose: ((code: String, message: String, metadata: Map<String, Any?>?) -> Unit)?,
): Boolean {
  val trigger = breakInfo.start as? EventTrigger
    ?: return true // not event-triggered → schedulable
  val eventType = trigger.event
  if (eventType == BreakEvent.START.value || eventType == BreakEvent.END.value) return true
  // Unsupported event: report it once per break.
  if (unsupportedEventBreakIds.add(breakInfo.id))
    // Set.add returns false for a repeated id, so later calls for the same break skip the
    // diagnostic but still return false.
    diagnose?.invoke(
      "DA-BREAK-EVENT-UNSUPPORTED", "Break triggered by an event this SDK version does not schedule; the break was ignored",
      mapOf("breakId" to breakInfo.id, "event" to eventType),
    )
  return false
}
