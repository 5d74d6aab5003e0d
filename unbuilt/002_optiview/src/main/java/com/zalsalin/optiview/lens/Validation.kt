/*
 * Validates what callers hand the SDK before it is used: custom keys and values, custom event
 * names, contentId, setup strings, namespace, heartbeat interval and batch settings. The require
 * functions always throw IllegalArgumentException. The checked functions go through violation,
 * which throws only when strict and otherwise logs a warning, so the caller can drop the value and
 * carry on.
 */
package com.zalsalin.optiview.lens

import java.util.Locale
import java.util.logging.Logger

/** Namespace reserved for the SDK's own reports. */
const val LENS_NAMESPACE = "lens"

/** Default heartbeat interval in milliseconds. */
const val DEFAULT_HEARTBEAT_MS = 30_000L

/** Smallest heartbeat interval allowed when the heartbeat is on. */
const val MIN_HEARTBEAT_MS = 1_000L

/** Registered CMCD keys, which custom keys may not reuse. */
private val CMCD_RESERVED = setOf(
    "ab", "bg", "bl", "br", "bs", "bsa", "bsd", "bsda", "cdn", "cen", "cid",
    "cmsdd", "cmsds", "cs", "d", "dfa", "dl", "e", "ec", "h", "lab", "lb",
    "ltc", "msd", "mtp", "nor", "nr", "nrr", "ns", "ot", "pb", "pr", "pt",
    "rc", "rtp", "sf", "sid", "smrt", "sn", "st", "sta", "su", "tab", "tb",
    "tbl", "tpb", "ts", "ttfb", "ttfbb", "ttlb", "url", "v",
)

/** Keys owned by the SDK: the environment keys plus "u". */
internal val LENS_RESERVED = ENVIRONMENT_KEYS.toSet() + "u"

/**
 * Matches keys such as "max_bitrate" but not "Max" or "2x". Length is checked separately against
 * KEY_MAX.
 */
private val KEY_RULE = Regex("^[a-z][a-z0-9_]*$")

/** The spec's 64-character key limit minus the wire prefix. */
private val KEY_MAX = 45

private val NAME_RULE = Regex("^[A-Za-z0-9_-]+$")

private const val NAME_MAX = 64

/**
 * The class from space to tilde is printable ASCII. The {1,64} quantifier also rejects the empty
 * string.
 */
private val SETUP_RULE = Regex("^[ -~]{1,64}$")

/**
 * The first character must be a letter or an asterisk. Length is capped separately by TOKEN_MAX.
 */
private val TOKEN_RULE = Regex("^[A-Za-z*][A-Za-z0-9!#$%&'*+\\-.^_`|~:/]*$")

private const val TOKEN_MAX = 64

private val CONTENT_ID_RULE = Regex("^[ -~]{1,128}$")

private val SF_TOKENS = setOf("d", "h", "s", "e", "o")

private val ST_TOKENS = setOf("v", "l", "ll")

private val HOSTNAME_RULE = Regex("^[ -~]{1,128}$")

/** Logs a warning on the "Lens" logger. */
internal fun warn(message: String) = Logger.getLogger("Lens").warning(message)

/**
 * When not strict, this returns after logging. require(false) always throws, carrying the message.
 */
private fun violation(message: String, strict: Boolean) {
if (!strict) return warn(message)
require(false) { message }
}

/**
 * Validates custom keys and their values. Each violation throws when
 * strict, otherwise it is logged and the key is dropped. Returns null
 * when no key survives.
 */
internal fun checkedCustomKeys(
    custom: Map<String, Any?>?,
    strict: Boolean,
): Map<String, Any?>? {
if (custom == null) return null
    val kept = LinkedHashMap<String, Any?>()
    for ((key, value) in custom) {
// Only the first failing branch reports, so a reserved key that is also too long gets only the
// reserved message. A key reaches kept only when every rule passes, and kept follows the input
// map's iteration order.
when {
            key in CMCD_RESERVED -> violation(
                "Lens: '$key' is a registered CMCD key and cannot be a custom key",
                strict,
            )
            key in LENS_RESERVED -> violation(
                "Lens: '$key' is a Lens-owned key and cannot be a custom key",
                strict,
            )
            !KEY_RULE.matches(key) -> violation(
                "Lens: invalid custom key '$key' — lowercase letter first, then lowercase letters, digits, underscores",
                strict,
            )
            // Reached only by keys that passed KEY_RULE. A well-formed 46-character key is dropped
            // here.
            key.length > KEY_MAX -> violation(
                "Lens: custom key '$key' exceeds $KEY_MAX characters (the spec's 64 minus the wire prefix)",
                strict,
            )
            value.isNonFiniteNumber() -> violation(
                "Lens: custom key '$key' has a non-finite value (NaN or Infinity)",
                strict,
            )
            // Token grammar and length apply only to LensToken values. Other values are checked
            // only for non-finite numbers.
            value is LensToken && !TOKEN_RULE.matches(value.value) -> violation(
                "Lens: invalid custom token value '${value.value}' — must match the RFC 8941 sf-token grammar",
                strict,
            )
            value is LensToken && value.value.length > TOKEN_MAX -> violation(
                "Lens: custom token value exceeds $TOKEN_MAX UTF-16 units",
                strict,
            )
            else -> kept[key] = value
        }
    }
    // If every key is dropped, the result is null, the same as for a null input.
    return kept.ifEmpty { null }
}

/** True when the event name is valid. */
internal fun checkedCustomEventName(name: String, strict: Boolean): Boolean {
// Characters are checked before length, so a 70-character name made of allowed characters fails
// only at the length check.
if (!NAME_RULE.matches(name)) {
        violation(
            "Lens: invalid custom event name '$name' — letters, digits, hyphens, underscores",
            strict,
        )
return false
    }
    if (name.length > NAME_MAX) {
        violation("Lens: custom event name '$name' exceeds $NAME_MAX characters", strict)
        return false
    }
    return true
}

internal fun requireContentId(value: String) {
require(value.matches(CONTENT_ID_RULE)) {
"Lens: contentId must be 1-128 printable ASCII characters"
}
}

internal fun requireStreamingFormat(value: String) {
require(value in SF_TOKENS) {
"Lens: streamingFormat must be one of 'd', 'h', 's', 'e', 'o'"
}
}

internal fun requireStreamType(value: String) {
require(value in ST_TOKENS) { "Lens: streamType must be one of 'v', 'l', 'll'" }
}

internal fun requireHostname(value: String) {
require(value.matches(HOSTNAME_RULE)) {
"Lens: hostname must be 1-128 printable ASCII characters"
}
}

/**
 * Returns the contentId when valid; otherwise reports a violation
 * (thrown when strict) and returns null.
 */
internal fun checkedContentId(value: String?, strict: Boolean): String? {
if (value == null) return null
    // A null contentId is not a violation and passes through as null.
    if (value.matches(CONTENT_ID_RULE)) return value
    violation("Lens: contentId must be 1-128 printable ASCII characters", strict)
    return null
}

internal fun requireSetupString(value: String, what: String) {
require(value.matches(SETUP_RULE)) {
"Lens: $what must be 1-64 printable ASCII characters"
}
}

internal fun requireNamespace(value: String) {
requireSetupString(value, "namespace")
// Comparing in lowercase with Locale.ROOT also rejects "LENS" and "Lens". The setup check above
// runs first, so an empty namespace fails there.
require(value.lowercase(Locale.ROOT) != LENS_NAMESPACE) {
"Lens: namespace '$LENS_NAMESPACE' is reserved for the SDK's own reports"
}
}

internal fun requireHeartbeatMs(value: Long) {
// 0 turns the heartbeat off. For example, 500 is rejected and 1000 is accepted.
require(value == 0L || value >= MIN_HEARTBEAT_MS) {
"Lens: heartbeatMs must be 0 (off) or at least $MIN_HEARTBEAT_MS milliseconds"
}
}

/** Validates the join-time batch settings; null fields are not checked. */
internal fun requireJoinBatch(value: LensBatch?) {
if (value == null) return
    value.maxEvents?.let {
// A maxEvents of 0 or below is rejected.
require(it >= 1) { "Lens: batch.maxEvents must be a whole number >= 1" }
}
    value.maxDelayMs?.let {
// 0 is accepted. Negative values and values above Int.MAX_VALUE are rejected.
require(it in 0..Int.MAX_VALUE) {
"Lens: batch.maxDelayMs must be a whole number of milliseconds from 0 to ${Int.MAX_VALUE}"
}
}
}
