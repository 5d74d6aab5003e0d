/*
 * Kotlin no-argument callback that wakes a suspended coroutine with the shared Sentinel marker, so
 * it acts as a plain signal and carries no data.
 */
package com.zalsalin.optiview.ads.sdk.session;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CancellableContinuation;

/**
 * Lambda that resumes the continuation with the singleton [Sentinel]
 * while the continuation is still active.
 */
public final class ContinuationResumer implements Function0 {

    public final CancellableContinuation continuation;

    public ContinuationResumer(CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public final Object invoke() {
        // Checked first so a callback fired after cancellation or after an earlier resume leaves
        // the continuation alone.
        if (continuation.isActive()) {
            // Result is an inline class: a successful result is the value itself.
            continuation.resumeWith(Sentinel.INSTANCE);
        }
        return Unit.INSTANCE;
    }
}
