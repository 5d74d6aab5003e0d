package com.zalsalin.optiview.ads.core

/**
 * Marks declarations meant for the SDK layers built on this core rather than for integrators.
 * A plain marker: using them needs no opt-in.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.TYPEALIAS,
    AnnotationTarget.CONSTRUCTOR,
)
annotation class OptiViewInternalApi
