/*
 * Sorts an ad error name into a coarse diagnostic category code. The grouped table is inverted
 * once into a name-to-code map, which classifyImaAdError then looks up.
 */
@file:JvmName("ClassifyImaAdErrorKt")

package com.zalsalin.optiview.ads.core

/**
 * Each listed name maps to its group's code; for example, VAST_LOAD_TIMEOUT maps to
 * DA-VAST-TIMEOUT. If a name appeared in two groups, toMap would keep the later group.
 */
private val errorCategoriesByName: Map<String, String> = listOf(
    "DA-VAST-NO-FILL" to listOf(
        "VAST_EMPTY_RESPONSE",
        "VAST_NO_ADS_AFTER_WRAPPER",
        "VAST_ASSET_NOT_FOUND",
    ),
    "DA-VAST-TIMEOUT" to listOf(
        "VAST_LOAD_TIMEOUT",
        "VAST_MEDIA_LOAD_TIMEOUT",
    ),
    "DA-VAST-MALFORMED" to listOf(
        "VAST_MALFORMED_RESPONSE",
        "VAST_SCHEMA_VALIDATION_ERROR",
        "VAST_UNSUPPORTED_VERSION",
        "UNKNOWN_AD_RESPONSE",
        "PLAYLIST_MALFORMED_RESPONSE",
    ),
    "DA-VAST-REQUEST-FAILED" to listOf(
        "FAILED_TO_REQUEST_ADS",
        "ADS_REQUEST_NETWORK_ERROR",
        "VAST_WRAPPER_ERROR",
        "VAST_TOO_MANY_REDIRECTS",
        "VAST_INVALID_URL",
        "INVALID_AD_TAG",
        "UNSUPPORTED_URL",
    ),
    "DA-VAST-CREATIVE-FAILED" to listOf(
        "VIDEO_PLAY_ERROR",
        "VAST_LINEAR_ASSET_MISMATCH",
        "VAST_PROBLEM_DISPLAYING_MEDIA_FILE",
        "VAST_TRAFFICKING_ERROR",
        "VAST_UNEXPECTED_LINEARITY",
        "VAST_UNEXPECTED_DURATION",
        "VPAID_ERROR",
    ),
)
    .flatMap { (category, names) -> names.map { name -> name to category } }
    .toMap()

/**
 * Both a null name and an unlisted name fall back to DA-VAST-IMA-ERROR, so a code is always
 * returned.
 */
fun classifyImaAdError(name: String?): String =
    name?.let { errorCategoriesByName[it] } ?: "DA-VAST-IMA-ERROR"
