package com.zalsalin.optiview.ads.core

/**
 * Inputs the variant matcher consults.
 *
 * Every field is optional: a `null` device field is the "undetermined" case for
 * targeting. A `null` [playableFormats] means every format this build can render
 * ([RENDERABLE_BREAK_FORMATS]); embedders supply a different set to restrict it,
 * e.g. [playableFormatsFor] in picture-in-picture.
 */
public data class VariantSelectionInputs(
    val deviceType: String? = null,
    val platform: String? = null,
    val os: String? = null,
    val osVersion: String? = null,
    val playableFormats: List<String>? = null,
)

/** Function form of [VariantSelectionInputs.deviceProfile] (kept apart from it: same JVM signature). */
fun getDeviceProfile(inputs: VariantSelectionInputs): DeviceProfile = inputs.deviceProfile
