/*
 * Bundles every setting an ads session takes into one immutable data class, where only the
 * PlayerAdapter must be given and every other field has a default. Nested configs come prefilled,
 * such as chaining as ChainingConfig(true, 2.0) and tune-in as TuneInConfig(true, 5.0). The
 * manifest response and request hooks, gam and deliveryMode stay null unless set.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.BreakWarningsConfig
import com.zalsalin.optiview.ads.core.ChainingConfig
import com.zalsalin.optiview.ads.core.DeliveryMode
import com.zalsalin.optiview.ads.core.DoubleBoxAudio
import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.core.TuneInConfig

/**
 * Because this is a data class, copy() yields a variant with only the named fields changed. Its
 * equals compares every field, the two suspend hooks included, so two configs built with separate
 * lambda instances are not equal. The cut safety margin defaults through
 * DEFAULT_AD_BREAK_CUT_SAFETY_MARGIN_SEC to 2.0 seconds.
 */
public data class OptiViewAdsConfig(
    val player: PlayerAdapter,
    val adPreload: AdPreloadMode = AdPreloadMode.AUTO,
    val doubleBoxAudio: DoubleBoxAudio = DoubleBoxAudio.AD,
    val adInsertion: AdInsertionMode = AdInsertionMode.AUTO,
    val transition: TransitionConfig = TransitionConfig(),
    val chaining: ChainingConfig = ChainingConfig(true, 2.0),
    val tuneIn: TuneInConfig = TuneInConfig(true, 5.0),
    val breakWarnings: BreakWarningsConfig = BreakWarningsConfig(),
    val pdtGraceSeconds: Double = 5.0,
    val ptsSource: PtsSource = PtsSource.MEDIA_TIME,
    val continueContentDuringBreak: Boolean = false,
    /**
     * When true, the SDK discovers the content manifest URL itself.
     * Off by default.
     */
    val manifestUrlDiscovery: Boolean = false,
    val liveStartPushback: LiveStartPushbackConfig = LiveStartPushbackConfig(),
    val diagnostics: DiagnosticsConfig = DiagnosticsConfig(),
    val debug: Boolean = false,
    val gam: GamConfig? = null,
    /**
     * Consumer-asserted delivery mode.
     */
    val deliveryMode: DeliveryMode? = null,
    val adBreakCutSafetyMarginSec: Double = DEFAULT_AD_BREAK_CUT_SAFETY_MARGIN_SEC,
    val interceptManifestResponse: (
        suspend (
            manifest: com.zalsalin.optiview.ads.core.BreakManifest,
            context: ManifestInterceptContext,
        ) -> com.zalsalin.optiview.ads.core.BreakManifest
    )? = null,
    val interceptManifestRequest: (
        suspend (
            request: ManifestRequest,
            context: ManifestRequestContext,
        ) -> ManifestRequestResult
    )? = null,
    val externalPlayback: ExternalPlaybackConfig = ExternalPlaybackConfig(),
)
