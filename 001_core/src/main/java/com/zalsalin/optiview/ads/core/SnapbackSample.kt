package com.zalsalin.optiview.ads.core

/**
 * Result of feeding one playhead sample to the guard.
 *
 * @property waiting True while a snapback is pending but the playhead has not
 *   yet reached the target.
 * @property internalSeek True when the sample comes from a snapback seek the
 *   guard issued.
 * @property ready A snapback the media should be commanded to seek to now, or
 *   null.
 */
public data class SnapbackSample(
  val waiting: Boolean = false,
  val internalSeek: Boolean = false,
  val ready: SnapbackRequest? = null,
)
