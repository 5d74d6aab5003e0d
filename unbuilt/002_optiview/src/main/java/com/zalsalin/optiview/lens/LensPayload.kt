/*
 * Open base payload with an optional map of custom fields.
 */
package com.zalsalin.optiview.lens

open class LensPayload(
    val custom: Map<String, Any?>? = null,
)
