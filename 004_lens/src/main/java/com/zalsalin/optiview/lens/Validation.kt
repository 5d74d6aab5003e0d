/*
 * Validates what callers hand to Lens: custom metric keys and values, custom event names, and the
 * settings checked when a handle is set up. The checked functions filter input. Each problem goes
 * through violation(), and the caller then drops the item by continuing the loop or returning null
 * or false. The require functions use Kotlin's require, so a bad value always raises
 * IllegalArgumentException. The regexes and key sets are file-level values that every call reads
 * and never changes.
 */
package com.zalsalin.optiview.lens

import java.util.logging.Logger

/**
 * Lens input validation.
 *
 * Every method that accepts caller keys or custom values runs this. In strict
 * mode every violation throws; otherwise the violation is logged and the
 * offending key/value/event is dropped so telemetry keeps flowing.
 * Construction-contract violations throw in both modes.
 */

internal const val LENS_NAMESPACE: String = "lens"

/** Default background heartbeat interval. 0 disables heartbeats. */
internal const val DEFAULT_HEARTBEAT_MS: Long = 30_000

/** The floor for a nonzero heartbeat interval. */
internal const val MIN_HEARTBEAT_MS: Long = 1_000

/**
 * Logs at WARNING level on the java.util.logging logger named "Lens". This is the only output a
 * violation produces outside strict mode.
 */
internal fun warn(message: String) {
    Logger.getLogger("Lens").warning(message)
}

/**
 * Returns normally when strict is false, so each caller must skip the offending item itself right
 * after calling this.
 */
private fun violation(message: String, strict: Boolean) {
    if (strict) throw IllegalArgumentException(message) else warn(message)
}

// ---------------------------------------------------------------------------
// Custom metrics on the wire
// ---------------------------------------------------------------------------

/** Registered CMCD keys; none of them may be used as a custom key. */
private val CMCD_RESERVED = setOf(
    "ab", "bg", "bl", "br", "bs", "bsa", "bsd", "bsda", "cdn", "cen", "cid",
    "cmsdd", "cmsds", "cs", "d", "dfa", "dl", "e", "ec", "h", "lab", "lb",
    "ltc", "msd", "mtp", "nor", "nr", "nrr", "ns", "ot", "pb", "pr", "pt",
    "rc", "rtp", "sf", "sid", "smrt", "sn", "st", "sta", "su", "tab", "tb",
    "tbl", "tpb", "ts", "ttfb", "ttfbb", "ttlb", "url", "v"
)

/** Keys Lens owns outright — never overridable. */
internal val LENS_RESERVED: Set<String> = ENVIRONMENT_KEYS.toSet() + setOf("pn", "pv", "u")

/** Custom keys: a lowercase letter first, then lowercase letters, digits, underscores. */
private val KEY_RULE = Regex("^[a-z][a-z0-9_]*$")
private val KEY_MAX = 64 - CmcdEncoder.VENDOR_PREFIX.length // the spec's 64 minus the wire prefix

private val NAME_RULE = Regex("^[A-Za-z0-9_-]+$")
private const val NAME_MAX = 64

/**
 * Accepts space through tilde only, and the {1,64} bound inside the pattern rejects both empty and
 * overlong strings.
 */
private val SETUP_RULE = Regex("^[\u0020-\u007E]{1,64}$")
/**
 * The pattern has no length bound, so token length is checked separately against TOKEN_MAX.
 */
private val TOKEN_RULE = Regex("^[A-Za-z*][A-Za-z0-9!#\$%&'*+\\-.^_`|~:/]*$")
private const val TOKEN_MAX = 64 // UTF-16 units

/**
 * Returns the custom map that passes the key rules plus value checks, with
 * violators removed (or a throw in strict mode); null when nothing is left.
 */
internal fun checkedCustomKeys(custom: Map<String, Any?>?, strict: Boolean): Map<String, Any?>? {
    // A null map returns null without raising any violation.
    custom ?: return null
    val clean = mutableMapOf<String, Any?>()
    for ((key, value) in custom) {
        // The reserved-set checks run before the syntax check, so a key such as "br" is reported
        // as a CMCD key and not as malformed. Only the first failing check reports for each key.
        if (key in CMCD_RESERVED) {
            violation("Lens: '$key' is a registered CMCD key and cannot be a custom key", strict)
            continue
        }
        if (key in LENS_RESERVED) {
            violation("Lens: '$key' is a Lens-owned key and cannot be a custom key", strict)
            continue
        }
        if (!KEY_RULE.matches(key)) {
            violation(
                "Lens: invalid custom key '$key' — lowercase letter first, then lowercase " +
                    "letters, digits, underscores",
                strict
            )
            continue
        }
        // KEY_RULE puts no limit on length, so a well-formed 43-character key passes the pattern
        // and is rejected only here.
        if (key.length > KEY_MAX) {
            violation(
                "Lens: custom key '$key' exceeds $KEY_MAX characters (the spec's 64 minus " +
                    "the wire prefix)",
                strict
            )
            continue
        }
        if (value.isNonFiniteNumber()) {
            violation("Lens: custom key '$key' has a non-finite value (NaN or Infinity)", strict)
            continue
        }
        // Only LensToken values are checked against the token pattern, and values of any other
        // type pass through unchanged.
        if (value is LensToken && !TOKEN_RULE.matches(value.value)) {
            violation(
                "Lens: invalid custom token value '${value.value}' — must match the " +
                    "RFC 8941 sf-token grammar",
                strict
            )
            continue
        }
        // Because TOKEN_RULE admits only ASCII, the UTF-16 length here equals the character count.
        // For example, a 65-character token is dropped.
        if (value is LensToken && value.value.length > TOKEN_MAX) {
            violation("Lens: custom token value exceeds $TOKEN_MAX UTF-16 units", strict)
            continue
        }
        clean[key] = value
    }
    // An empty input map, or one where every key was rejected, yields null rather than an empty
    // map.
    return clean.ifEmpty { null }
}

/** A Double or Float that is NaN or infinite. */
internal fun Any?.isNonFiniteNumber(): Boolean =
    (this is Double && !isFinite()) || (this is Float && !isFinite())

/**
 * Returns true when the name may be used. In non-strict mode false means the event should be
 * dropped. An empty name fails the pattern because of its + quantifier.
 */
internal fun checkedCustomEventName(name: String, strict: Boolean): Boolean {
    if (!NAME_RULE.matches(name)) {
        violation(
            "Lens: invalid custom event name '$name' — letters, digits, hyphens, underscores",
            strict
        )
        return false
    }
    if (name.length > NAME_MAX) {
        violation("Lens: custom event name '$name' exceeds $NAME_MAX characters", strict)
        return false
    }
    return true
}

// ---------------------------------------------------------------------------
// Construction contracts (fail loudly, both configurations)
// ---------------------------------------------------------------------------

internal fun requireContentId(value: String) {
    // Uses the same rule as checkedContentId, but always throws, whatever the strict setting.
    require(CONTENT_ID_RULE.matches(value)) {
        "Lens: contentId must be 1-128 printable ASCII characters"
    }
}

private val SF_TOKENS = setOf("d", "h", "s", "e", "o")
private val ST_TOKENS = setOf("v", "l", "ll")
private val HOSTNAME_RULE = Regex("^[\u0020-\u007E]{1,128}$")

/** streamingFormat must be one of the tokens 'd', 'h', 's', 'e', 'o'. */
internal fun requireStreamingFormat(value: String) {
    require(value in SF_TOKENS) { "Lens: streamingFormat must be one of 'd', 'h', 's', 'e', 'o'" }
}

/** streamType must be one of the tokens 'v', 'l', 'll'. */
internal fun requireStreamType(value: String) {
    require(value in ST_TOKENS) { "Lens: streamType must be one of 'v', 'l', 'll'" }
}

/** Hostname must be 1-128 printable ASCII characters. */
internal fun requireHostname(value: String) {
    require(HOSTNAME_RULE.matches(value)) { "Lens: hostname must be 1-128 printable ASCII characters" }
}

private val CONTENT_ID_RULE = Regex("^[\u0020-\u007E]{1,128}$")

/** Returns null when the value is absent or, outside strict mode, invalid. */
internal fun checkedContentId(value: String?, strict: Boolean): String? {
    // A null contentId counts as absent and raises no violation.
    value ?: return null
    if (CONTENT_ID_RULE.matches(value)) return value
    violation("Lens: contentId must be 1-128 printable ASCII characters", strict)
    return null
}

/** The shared printable-ASCII rule for the account/app setup strings. */
internal fun requireSetupString(value: String, what: String) {
    require(SETUP_RULE.matches(value)) {
        "Lens: $what must be 1-64 printable ASCII characters"
    }
}

/** Case-insensitive: any casing of `lens` is reserved. */
internal fun requireNamespace(value: String) {
    // The setup-string check runs first, so a namespace must also be 1-64 printable ASCII
    // characters. The case-folded comparison then rejects "LENS" and "Lens" alike.
    requireSetupString(value, "namespace")
    require(value.lowercase() != LENS_NAMESPACE) {
        "Lens: namespace 'lens' is reserved for the SDK's own reports"
    }
}

internal fun requireHeartbeatMs(value: Long) {
    // For example, 0 and 1000 pass, while 500 and any negative value fail.
    require(value == 0L || value >= MIN_HEARTBEAT_MS) {
        "Lens: heartbeatMs must be 0 (off) or at least $MIN_HEARTBEAT_MS milliseconds"
    }
}

/** Cross-setting: a handle joining with a player adapter must keep heartbeats on. */
internal fun requireHeartbeatWithAdapter(value: Long, withAdapter: Boolean) {
    // Only this combination fails. A heartbeat of 0 on a handle without an adapter passes.
    require(!(withAdapter && value == 0L)) {
        "Lens: heartbeatMs cannot be 0 on a handle that joins with a player adapter"
    }
}

/** Batch thresholds must be in range: maxEvents >= 1, maxDelayMs within 0..Int.MAX_VALUE. */
internal fun requireJoinBatch(value: LensBatch?) {
    // A null batch, or a null threshold inside it, is left unset and is not checked.
    value ?: return
    value.maxEvents?.let {
        require(it >= 1) { "Lens: batch.maxEvents must be a whole number >= 1" }
    }
    value.maxDelayMs?.let {
        // A negative delay fails here, and so does any value above Int.MAX_VALUE.
        require(it in 0..Int.MAX_VALUE) {
            "Lens: batch.maxDelayMs must be a whole number of milliseconds from 0 to " +
                "${Int.MAX_VALUE}"
        }
    }
}

/** A primitive passed as `player` is always a mistake. */
internal fun requirePlayer(value: Any?) {
    // Boxed numbers, strings, booleans and chars are rejected. Null passes this check because it
    // is none of those types.
    require(value !is Number && value !is String && value !is Boolean && value !is Char) {
        "Lens: player must be an object (the player, or its LensPlayerAdapter), not a primitive"
    }
}
