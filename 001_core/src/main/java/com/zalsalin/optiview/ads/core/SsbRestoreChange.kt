package com.zalsalin.optiview.ads.core

/**
 * The delivery-mode transition announced by an SSB restore.
 */
@OptiViewInternalApi
public data class SsbRestoreChange(
  val previousDeliveryMode: SessionDeliveryMode,
  val deliveryMode: SessionDeliveryMode,
)
