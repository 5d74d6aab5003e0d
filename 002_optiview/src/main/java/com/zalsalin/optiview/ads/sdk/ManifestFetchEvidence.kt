/*
 * Records one manifest fetch's facts and flattens them into a diagnostic context map.
 */
package com.zalsalin.optiview.ads.sdk

/**
 * Attribution facts for the most recent manifest fetch. Read via
 * [ManifestSource.takeLastFailure] after a [ManifestSource.fetchManifest] call to explain why
 * no break was delivered.
 *
 * @property outcome why the fetch ended as it did.
 */
internal data class ManifestFetchEvidence(
    val url: String,
    val host: String,
    val outcome: String,
    val status: Int?,
    val ms: Long,
    val hostOk: Int,
    val hostFail: Int
) {
    /** Turn this into the `context` map of a client diagnostic. */
    fun toContext(): Map<String, Any> = buildMap {
        put("url", url); put("host", host); put("outcome", outcome)
        put("ms", ms); put("hostOk", hostOk); put("hostFail", hostFail)
        // A null status leaves the key out entirely, so the map never holds null values and still
        // fits Map<String, Any>.
        status?.let { put("status", it) }
    }
}
