/*
 * Each event kind pairs a short wire code with the payload type that emit accepts for it.
 */
package com.zalsalin.optiview.lens

/** Phantom-typed wire code. */
class LensEventType<P : LensPayload>(val wireCode: String) {
    companion object {
        val AD_BREAK_START = LensEventType<LensPayload>("abs")
        /**
         * Ad events require a LensAdPayload, while break events take a plain LensPayload.
         */
        val AD_START = LensEventType<LensAdPayload>("as")
        val AD_END = LensEventType<LensAdPayload>("ae")
        val AD_BREAK_END = LensEventType<LensPayload>("abe")
        val AD_SKIP = LensEventType<LensAdPayload>("sk")
    }
}
