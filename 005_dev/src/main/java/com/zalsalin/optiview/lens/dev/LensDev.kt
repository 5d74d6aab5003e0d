/*
 * Hands the staging CMCD ingest address to the Lens SDK through one helper, with no state of its
 * own.
 */
package com.zalsalin.optiview.lens.dev

import com.zalsalin.optiview.lens.Lens

/**
 * Development-only helpers for a staging ingest backend.
 */
object LensDev {

    /** Staging CMCD ingest endpoint. */
    const val DEVELOPMENT_INGEST_URL =
        "https://data-ingest-api.staging.example/api/v1/cmcd/events"

    /**
     * Points the SDK at [DEVELOPMENT_INGEST_URL].
     */
    fun enableDevelopmentBackend() {
        // Each call passes the same constant again.
        Lens.useDevelopmentBackend(DEVELOPMENT_INGEST_URL)
    }
}
