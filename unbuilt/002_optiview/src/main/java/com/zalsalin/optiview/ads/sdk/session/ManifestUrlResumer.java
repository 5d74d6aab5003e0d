/*
 * Kotlin callback that watches manifest URL updates and hands the first non-pending value to a
 * suspended coroutine; pending updates and any later ones leave it untouched.
 */
package com.zalsalin.optiview.ads.sdk.session;

import com.zalsalin.optiview.ads.core.DiscoveredAdsManifestUrl;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Lambda that resumes the continuation with the manifest URL once it is no
 * longer [DiscoveredAdsManifestUrl.Pending].
 */
public final class ManifestUrlResumer implements Function1 {

    public final CancellableContinuation continuation;

    public ManifestUrlResumer(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object value) {
        DiscoveredAdsManifestUrl url = (DiscoveredAdsManifestUrl) value;
        // Pending values are skipped so the coroutine keeps waiting for a settled URL, and the
        // isActive check stops later updates from resuming a continuation that was already resumed
        // or cancelled.
        if (!(url instanceof DiscoveredAdsManifestUrl.Pending)
                && continuation.isActive()) {
            // Result is an inline class: a successful result is the value itself.
            continuation.resumeWith(url);
        }
        return Unit.INSTANCE;
    }
}
