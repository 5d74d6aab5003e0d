/*
 * Pairs a short wire code with a payload type parameter declared covariant (out), so an ad event
 * type also counts as a LensEventType<LensPayload>.
 */
package com.zalsalin.optiview.lens

/** A typed event emitted via [LensHandle.emit]. */
class LensEventType<out P : LensPayload>(
    val wireCode: String,
) {
    companion object {
        /**
         * Break boundaries take the base LensPayload, while single-ad start, end and skip are
         * typed to LensAdPayload.
         */
        val AD_BREAK_START = LensEventType<LensPayload>("abs")
        val AD_START: LensEventType<LensAdPayload> = LensEventType("as")
        val AD_END: LensEventType<LensAdPayload> = LensEventType("ae")
        val AD_BREAK_END = LensEventType<LensPayload>("abe")
        val AD_SKIP: LensEventType<LensAdPayload> = LensEventType("sk")
    }
}
