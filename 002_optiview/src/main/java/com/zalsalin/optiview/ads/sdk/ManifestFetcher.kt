/*
 * Declares the single suspending transport call that turns a URL and request headers into a
 * FetchedManifest.
 */
package com.zalsalin.optiview.ads.sdk

/**
 * Cancellable transport for one-shot manifest fetches. The method is `suspend`, so cancelling the
 * caller's coroutine is meant to abort the network call.
 *
 * Production uses [OkHttpManifestFetcher].
 */
internal interface ManifestFetcher {
    suspend fun fetch(url: String, headers: Map<String, String>): FetchedManifest
}
