/*
 * Enumerates the three video range values: SDR, PQ and HLG.
 */
package com.zalsalin.optiview.lens

enum class LensVideoRange {
    SDR,
    PQ,
    HLG
}
