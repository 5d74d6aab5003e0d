package com.zalsalin.optiview.ads.core

/** Outcome of resolving the GAM vendor configuration. */
enum class GamVendorConfigurationReason(val wireValue: String) {
    ABSENT("absent"),
    MISSING_NETWORK_CODE("missing-network-code"),
    MISSING_CUSTOM_ASSET_KEY("missing-custom-asset-key"),
    OK("ok"),
}
