/*
 * Implements the manifest transport over OkHttp: each fetch moves onto the IO dispatcher and hands
 * the URL, headers and client to ManifestFetchCoroutine, whose result is returned.
 */
package com.zalsalin.optiview.ads.sdk

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient

/**
 * [ManifestFetcher] backed by OkHttp. The fetch runs on [Dispatchers.IO].
 *
 * By default the client is built by [defaultClient], which bounds each call with
 * [CALL_TIMEOUT_MS].
 */
internal class OkHttpManifestFetcher(
    private val client: OkHttpClient = defaultClient()
) : ManifestFetcher {

    override suspend fun fetch(url: String, headers: Map<String, String>): FetchedManifest =
        withContext(Dispatchers.IO) {
            ManifestFetchCoroutine(url, headers, client).fetch()
        }

    internal companion object {
        /** Overall budget a single one-shot fetch may take, retries included. */
        const val CALL_TIMEOUT_MS = 15_000L

        /**
         * Used only when the constructor gets no client; callTimeout caps the whole call, so a
         * stalled server fails after 15,000 ms instead of hanging.
         */
        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            // Bound the whole call, including retries.
            .callTimeout(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
    }
}
