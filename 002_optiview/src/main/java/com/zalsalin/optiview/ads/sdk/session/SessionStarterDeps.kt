package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.BreakScheduler
import com.zalsalin.optiview.ads.core.Clock
import com.zalsalin.optiview.ads.core.DeliveryMode
import com.zalsalin.optiview.ads.core.PauseAdController
import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.sdk.AdRenderer
import com.zalsalin.optiview.ads.sdk.CmcdAdReporter
import com.zalsalin.optiview.ads.sdk.LensSessionReporter
import com.zalsalin.optiview.ads.sdk.ManifestSource
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEvent
import com.zalsalin.optiview.ads.sdk.SchedulerTicker
import kotlinx.coroutines.CoroutineScope

/** The dependency bundle used to start a session. */
internal class SessionStarterDeps(
    val player: PlayerAdapter,
    val renderer: AdRenderer,
    val manifestSource: ManifestSource,
    val breakScheduler: BreakScheduler,
    val pauseAdController: PauseAdController,
    val cmcdAdReporter: CmcdAdReporter,
    val ticker: SchedulerTicker,
    val scope: CoroutineScope,
    val lifecycle: BreakLifecycle,
    val statusTracker: AdBreakStatusTracker,
    val externalVendorConfigurationTracker: ExternalVendorConfigurationTracker,
    /** The latest [LensSessionReporter], by getter. */
    val lensReporter: () -> LensSessionReporter,
    val onSsaiTimedMetadata: (Any?) -> Unit,
    val configuredDeliveryMode: DeliveryMode?,
    val continueContentDuringBreakEnabled: Boolean,
    val clock: Clock,
    val diagnose: (String, String, Map<String, Any?>?) -> Unit,
    val log: (String) -> Unit,
    val emit: (OptiViewAdsEvent) -> Unit,
    val startLivePushback: () -> Unit,
    val externalPlayback: ExternalPlaybackGate,
)
