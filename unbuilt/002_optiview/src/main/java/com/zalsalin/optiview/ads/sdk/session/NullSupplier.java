/*
 * Shared no-argument Kotlin function that yields null wherever a Function0 with no value is
 * expected.
 */
package com.zalsalin.optiview.ads.sdk.session;

import kotlin.jvm.functions.Function0;

/** Function that always returns null. */
public final class NullSupplier implements Function0 {

    public static final NullSupplier INSTANCE = new NullSupplier();

    @Override
    public final Object invoke() {
        return null;
    }
}
