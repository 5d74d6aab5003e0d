/*
 * Exceptions carry a string code; adErrorCode returns it, or a generic playback code for null or
 * other errors.
 */
package com.zalsalin.optiview.ads.core

open class AdException(
  message: String,
  val code: String,
  cause: Throwable? = null,
) : Exception(message, cause)

/** Returns the code of an [AdException], or the generic playback error code otherwise. */
fun adErrorCode(error: Throwable?): String =
  (error as? AdException)?.code ?: "DA-AD-PLAYBACK-ERROR"
