/*
 * Downloads a manifest over HTTP with OkHttp and returns its raw bytes with the optional signature
 * header, failing with IOException on any non-success status or absent or empty body.
 */
package com.zalsalin.optiview.ads.sdk

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Manifest fetch coroutine of [OkHttpManifestFetcher].
 *
 * The coroutine:
 * 1. Builds an HTTP GET request with configured headers
 * 2. Executes via the given OkHttpClient
 * 3. Validates HTTP status
 * 4. Reads the response body as bytes
 * 5. Reads the optional manifest signature header
 */
internal class ManifestFetchCoroutine(
    private val url: String,
    private val headers: Map<String, String>,
    private val okHttp: OkHttpClient
) {
    fun fetch(): FetchedManifest {
        val request = Request.Builder()
            .url(url)
            .apply { headers.forEach { (k, v) -> addHeader(k, v) } }
            .build()

        // execute() is synchronous, so fetch blocks the calling thread until the response arrives.
        val response = okHttp.newCall(request).execute()
        // use closes the response on every path, including both throws below.
        response.use {
            if (!it.isSuccessful) {
                throw IOException("Failed to fetch manifest: ${it.code} ${it.message}")
            }

            // OkHttp hands execute() a body even when the server sent none, so empty counts as absent.
            val bytes = it.body?.bytes()?.takeIf { body -> body.isNotEmpty() }
                ?: throw IOException("Failed to fetch manifest: empty body")
            // Null when the server sends no such header.
            val signature = it.header("X-Manifest-Signature")

            return FetchedManifest(bytes, signature)
        }
    }
}
