/*
 * The payload of the ad events: an optional ad content id on top of the custom keys, passed on as
 * [extra].
 */
package com.zalsalin.optiview.lens

/** Payload of [LensEventType.AD_START], [LensEventType.AD_END] and [LensEventType.AD_SKIP]. */
class LensAdPayload(
    /** The ad's content id; `as` carries it on, `ae`/`sk` report it once. */
    val contentId: String? = null,
    extra: Map<String, Any?>? = null,
) : LensPayload(extra)
