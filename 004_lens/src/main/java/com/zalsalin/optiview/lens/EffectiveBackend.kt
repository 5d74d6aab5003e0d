/*
 * Names the three backends a configuration can resolve to.
 */
package com.zalsalin.optiview.lens

/**
 * The backend the configuration resolves to.
 */
public enum class EffectiveBackend {
    PRODUCTION,
    DEVELOPMENT,
    DISABLED,
}
