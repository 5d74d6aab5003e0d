package com.zalsalin.optiview.ads.core

/**
 * Listed {@code targeting}, with only present members.
 *
 * A malformed {@code targeting.osVersion} is rejected during evaluation
 * ({@link matchTargeting}).
 */
data class Targeting(
    val deviceType: String? = null,
    val platform: String? = null,
    val os: String? = null,
    val osVersion: OsVersionRange? = null,
    /** Unrecognized keys; treated as failure by {@link matchTargeting}. */
    val unknownFields: List<String> = emptyList(),
)
