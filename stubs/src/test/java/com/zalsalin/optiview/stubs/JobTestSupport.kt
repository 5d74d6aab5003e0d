package com.zalsalin.optiview.stubs

import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.sdk.AdBreakBeginEvent
import com.zalsalin.optiview.ads.sdk.AdBreakEndEvent
import com.zalsalin.optiview.ads.sdk.AdBreakSkippedEvent
import com.zalsalin.optiview.ads.sdk.DiagnosticEvent
import com.zalsalin.optiview.ads.sdk.ManifestMockResponse
import com.zalsalin.optiview.ads.sdk.OptiViewAds
import com.zalsalin.optiview.ads.sdk.OptiViewAdsConfig
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEvent
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADBREAKSTATUS
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADTIMEUPDATE
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.SCHEDULEDBREAKSCHANGE
import com.zalsalin.optiview.ads.sdk.SessionConfig
import com.zalsalin.optiview.lens.Lens
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import java.util.concurrent.CopyOnWriteArrayList

/** One ingest for the test JVM: Lens takes one development URL per process, before the first join. */
internal val ingest: StubLensIngest by lazy { StubLensIngest(print = false).also { Lens.useDevelopmentBackend(it.url) } }

internal const val MANIFEST_URL = "https://ads.example/manifest.json"

internal fun ad(id: String, sec: Double = 0.4, extra: String = "") =
    """{"id":"$id","type":"static","uri":"https://ads.example/$id.mp4","mimeType":"video/mp4","duration":$sec$extra}"""

/** A break of [ads] (0.4 s each unless said otherwise) at [start] (JSON: seconds or an event trigger). */
internal fun brk(id: String, start: String, vararg ads: String, extra: String = "", format: String = "single") =
    """{"id":"$id","start":$start,"duration":${ads.size * 0.4},$extra"variants":[{"format":"$format","assets":[${ads.joinToString(",")}]}]}"""

internal fun manifest(vararg breaks: String, extra: String = "") =
    """{"version":"1.0","timebase":"mediatime",$extra"breaks":[${breaks.joinToString(",")}]}"""

internal const val PRE = """"position":"pre","""

/** Waits up to [timeoutMs] for [condition]; fails the test with [what] if it never holds. */
internal fun waitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertTrue("timed out: $what", condition())
}

/**
 * The SDK created the public way over the stand-ins, its manifest handed in through
 * interceptManifestRequest (unless [intercept] is false), recording every event and diagnostic.
 */
internal class Ads(
    @Volatile var manifest: String,
    duration: Double = 30.0,
    liveWindowSec: Double = 0.0,
    intercept: Boolean = true,
    wrap: (StubPlayer) -> PlayerAdapter = { it },
    configure: (OptiViewAdsConfig) -> OptiViewAdsConfig = { it },
) : AutoCloseable {
    val player = StubPlayer(duration, liveWindowSec).also { ingest }
    val renderer = StubAdRenderer(player, tickMs = 50)
    val sdk = OptiViewAds.create(
        configure(OptiViewAdsConfig(wrap(player), interceptManifestRequest = if (intercept) { _, _ -> ManifestMockResponse(manifest) } else null)),
        renderer,
    )
    val events = CopyOnWriteArrayList<OptiViewAdsEvent>()
    val diagnostics = CopyOnWriteArrayList<DiagnosticEvent>()

    init {
        OptiViewAdsEventType.entries.forEach { type -> sdk.addEventListener(type) { events += it } }
        sdk.onDiagnostic { diagnostics += it }
    }

    fun start(config: SessionConfig = SessionConfig(MANIFEST_URL)) = runBlocking { sdk.startSession(config) }

    fun codes() = diagnostics.map { it.code }

    /** Event types in order, without the frequent time, status and schedule updates. */
    fun flow() = events.map { it.type }.filter { it != ADTIMEUPDATE && it != ADBREAKSTATUS && it != SCHEDULEDBREAKSCHANGE }

    fun await(type: OptiViewAdsEventType, timeoutMs: Long = 10_000) = waitUntil(type.value, timeoutMs) { events.any { it.type == type } }

    override fun close() {
        sdk.destroy()
        player.destroy()
    }
}

/** Break-level events in order: "begin:id", "end:id", "skipped:id". */
internal fun Ads.breakFlow() = events.mapNotNull {
    when (it) {
        is AdBreakBeginEvent -> "begin:${it.break_.id}"
        is AdBreakEndEvent -> "end:${it.break_.id}"
        is AdBreakSkippedEvent -> "skipped:${it.breakInfo.id}"
        else -> null
    }
}
