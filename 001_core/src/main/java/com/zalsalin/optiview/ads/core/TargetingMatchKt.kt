/*
 * Decides whether a Targeting rule applies to a DeviceProfile and collects the issues found along
 * the way. matchTargeting rejects unknown keys first, then checks deviceType, platform and os
 * against fixed name sets and the profile, stopping at the first failure. Only after that does it
 * validate the osVersion range with validateOsVersion and compare dotted numeric versions through
 * parseVersion and compareVersions. A null rule always matches.
 */
@file:JvmName("TargetingMatchKt")

package com.zalsalin.optiview.ads.core

private val deviceTypes = setOf("console", "desktop", "mobile", "tablet", "tv")
private val platforms = setOf("web", "android", "ios", "tvos", "roku")
private val osNames = setOf(
    "android", "chromeos", "ios", "ipados", "linux", "macos",
    "rokuos", "tizen", "tvos", "vizio", "webos", "windows", "xbox",
)

private val versionPattern = Regex("^\\d+$")

/**
 * Returns the dot-separated components, or null when any of them is empty or not all digits, so
 * both "14." and "14.a" fail.
 */
private fun parseVersion(s: String): List<String>? {
    val parts = s.split('.')
    return if (parts.any { !versionPattern.matches(it) }) null else parts
}

/** Leading zeroes are ignored. */
private fun compareVersions(a: List<String>, b: List<String>): Int {
    // Only b's components are compared, and components missing from a count as zero; for example,
    // [14, 2] against [14] returns 0.
    for (i in 0 until b.size) {
        // Treat a missing component as zero to avoid a possible index-out-of-bounds error
        val av = a.getOrElse(i) { "0" }.trimStart('0').ifEmpty { "0" }
        val bv = b[i].trimStart('0').ifEmpty { "0" }
        // With leading zeros trimmed, the longer digit string is the larger number and equal
        // lengths compare as text, so 10 beats 9 without integer parsing or overflow.
        val lengthDelta = av.length.compareTo(bv.length)
        val digitDelta = lengthDelta.takeIf { it != 0 } ?: av.compareTo(bv)
        if (digitDelta != 0) {
            return digitDelta
        }
    }
    return 0
}

/**
 * Reports DA-TARGETING-FIELD-UNKNOWN for unrecognized {@code osVersion.*} keys, else
 * DA-TARGETING-INVALID for a missing, invalid or empty range, and returns whether the
 * range is usable for the profile check.
 */
private fun validateOsVersion(osv: OsVersionRange?, issues: ArrayList<TargetingIssue>): Boolean {
    val wellFormed = osv != null && !osv.invalid
    // When both min and max are null, the range counts as empty and is reported as invalid, the
    // same as a missing or flagged range.
    val empty = osv != null && osv.min == null && osv.max == null
    val unknownKeys = osv?.unknownFields ?: emptyList()
    if (wellFormed && !empty) {
        // Unknown sub-fields make the range unusable even when min/max are valid.
        if (unknownKeys.isNotEmpty()) {
            issues.addAll(unknownKeys.map { TargetingIssue("DA-TARGETING-FIELD-UNKNOWN", "osVersion.$it") })
            return false
        }
        return true
    }
    issues.add(TargetingIssue("DA-TARGETING-INVALID", "osVersion"))
    return false
}

/**
 * Reports DA-TARGETING-FIELD-UNKNOWN for any unrecognized keys on the parsed struct, and
 * DA-TARGETING-VALUE-UNKNOWN for any known member whose value is outside its enum set.
 */
fun matchTargeting(targeting: Targeting?, profile: DeviceProfile): TargetingMatch {
    val issues = arrayListOf<TargetingIssue>()
    if (targeting == null) {
        return TargetingMatch(true, issues)
    }
    if (targeting.unknownFields.isNotEmpty()) {
        issues.addAll(targeting.unknownFields.map { TargetingIssue("DA-TARGETING-FIELD-UNKNOWN", it) })
        return TargetingMatch(false, issues)
    }
    // Members are checked in this fixed order. An absent member is skipped, a value outside its
    // set is reported, and a value that differs from the profile fails with no issue.
    val checks = listOf(
        Triple("deviceType", targeting.deviceType, deviceTypes to profile.deviceType),
        Triple("platform", targeting.platform, platforms to profile.platform),
        Triple("os", targeting.os, osNames to profile.os),
    )
    for ((field, ruleValue, sets) in checks) {
        val (known, profileValue) = sets
        if (ruleValue == null) continue
        if (ruleValue !in known) {
            issues.add(TargetingIssue("DA-TARGETING-VALUE-UNKNOWN", field, ruleValue))
            return TargetingMatch(false, issues)
        }
        if (ruleValue != profileValue) {
            return TargetingMatch(false, issues)
        }
    }
    // An osVersion rule without an os is invalid.
    if (targeting.osVersion == null) {
        return TargetingMatch(true, issues)
    }
    if (targeting.os == null) {
        issues.add(TargetingIssue("DA-TARGETING-INVALID", "osVersion"))
        return TargetingMatch(false, issues)
    }
    val osv = targeting.osVersion
    if (!validateOsVersion(osv, issues)) {
        return TargetingMatch(false, issues)
    }
    // Cannot fail once validateOsVersion has returned true; the call only narrows osv to non-null.
    requireNotNull(osv)

    // A min or max that does not parse is reported as DA-TARGETING-INVALID and never matches.
    val min = osv.min?.let { parseVersion(it) }
    val max = osv.max?.let { parseVersion(it) }
    val malformed = (osv.min != null && min == null) || (osv.max != null && max == null)
    // The issue is recorded but evaluation goes on, and the result is still false through
    // !malformed.
    if (malformed) {
        issues.add(TargetingIssue("DA-TARGETING-INVALID", "osVersion"))
    }
    // A missing or unparsable profile osVersion leaves actual null, which gives no match and no
    // issue; for example, a min of 14 against a profile version of 13.7 fails withinMin.
    val actual = profile.osVersion?.let { parseVersion(it) }
    val withinMin = actual != null && (min == null || compareVersions(actual, min) >= 0)
    val withinMax = actual != null && (max == null || compareVersions(actual, max) <= 0)
    return TargetingMatch(!malformed && withinMin && withinMax, issues)
}
