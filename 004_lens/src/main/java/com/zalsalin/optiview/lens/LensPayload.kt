/*
 * Base payload with optional custom key-value data, left open so that subclasses such as
 * LensAdPayload can add fields.
 */
package com.zalsalin.optiview.lens

open class LensPayload(val custom: Map<String, Any?>? = null)
