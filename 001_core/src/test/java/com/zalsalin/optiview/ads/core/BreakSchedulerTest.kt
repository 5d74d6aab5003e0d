/*
 * Drives BreakScheduler and its companion trackers in unit tests with a player and clock moved by
 * hand. FakePlayer and TestClock hold all time state; playTo keeps them in step and then calls
 * tick, so breaks start only when a test moves them. Each scheduler() call builds a new scheduler
 * on the same player and clock and appends to the shared started and skipped lists, so a test that
 * builds several sees their results in call order. TestSigner and json feed the signature check
 * and manifest parser end to end.
 */
package com.zalsalin.optiview.ads.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

/** Minimal player: the test moves the playhead and the program date-time by hand. */
internal class FakePlayer(override var duration: Double = 120.0) : PlayerAdapter {
    /**
     * Plain settable fields with no events: on and off ignore handlers, so the scheduler sees a
     * change only when a test calls tick.
     */
    override var currentTime = 0.0
    override var paused = true
    override var muted = false
    override var volume = 1.0
    /**
     * Stays null unless a test sets it; the wallclock test sets it 20 000 ms past the break start
     * to join that break late.
     */
    override var programDateTime: Long? = null
    override val isLive: Boolean? get() = false
    override fun pause() { paused = true }
    override fun play() { paused = false }
    override fun seek(time: Double) { currentTime = time }
    override fun load(url: String) {}
    override fun on(event: PlayerAdapterEvent, handler: (Any?) -> Unit) {}
    override fun off(event: PlayerAdapterEvent, handler: (Any?) -> Unit) {}
    override fun destroy() {}
}

/**
 * Returns ms exactly as set; playTo and the transition test advance it by hand, so measured spans
 * are exact, such as 300 ms from mark to phase.
 */
internal class TestClock(var ms: Long = 1_000_000L) : Clock {
    override fun now() = ms
}

/**
 * Reads a single value and does not check for trailing text; every test input here is one complete
 * document.
 */
internal fun json(text: String): Any? = JsonParser(text).parseValue()

/** A generated Ed25519 key; [sign] makes a detached, unencoded-payload JWS for a body. */
internal class TestSigner(val kid: String = "test-key") {
    // Each TestSigner makes a fresh key pair, so its signatures do not verify under another
    // instance's key.
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    // The X.509 encoding of an Ed25519 public key ends with the 32 raw key bytes.
    val key = ManifestSignatureKey(kid, pair.public.encoded.takeLast(32).toByteArray())

    // Builds a detached JWS with an unencoded payload (b64 false): the signed input is the
    // base64url header, a dot, then the raw body bytes, and the returned token leaves the payload
    // part empty as header..signature. The default header names kid so the verifier can pick the
    // matching key.
    fun sign(body: ByteArray, header: String = """{"alg":"EdDSA","b64":false,"crit":["b64"],"kid":"$kid"}"""): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val headerB64 = b64.encodeToString(header.toByteArray())
        val signer = Signature.getInstance("Ed25519").apply { initSign(pair.private) }
        signer.update("$headerB64.".toByteArray() + body)
        return "$headerB64.." + b64.encodeToString(signer.sign())
    }
}

/**
 * One SINGLE-format variant holding a static mp4 asset per id; a Break built without it has no
 * variants, which the scheduled-breaks test relies on.
 */
private fun singleVariant(vararg assetIds: String) =
    listOf(BreakVariant(BreakFormat.SINGLE, assetIds.map { Asset(it, "static", "https://ads.example/$it.mp4") }))

/**
 * Time-started break with one asset named id-a; controls stays null unless snapback is given.
 */
private fun mid(id: String, start: Any, duration: Double, snapback: Boolean? = null) =
    Break(id, start, duration, controls = snapback?.let { Controls(snapback = it) }, variants = singleVariant("$id-a"))

class BreakSchedulerTest {
    private val player = FakePlayer()
    private val clock = TestClock()
    private val started = mutableListOf<Pair<String, BreakStartContext>>()
    private val skipped = mutableListOf<Pair<String, AdBreakSkipReason>>()

    // Chaining and tune-in are off by default; start runs here, before any test calls
    // updateManifest or tick, wiring the callbacks into started and skipped.
    private fun scheduler(
        chaining: ChainingConfig = ChainingConfig(false, 0.0),
        tuneIn: TuneInConfig = TuneInConfig(false, 0.0),
    ) = BreakScheduler(player, chaining, clock, tuneIn).apply {
        start(
            onBreakStart = { b, ctx -> started += b.id to ctx },
            onBreakSkipped = { b, reason -> skipped += b.id to reason },
        )
    }

    // Advances the clock by the playhead delta in whole milliseconds, never backwards, then moves
    // the playhead and ticks; 29.5 to 30.2 adds 700 ms and the tick sees 30.2.
    private fun BreakScheduler.playTo(position: Double) {
        clock.ms += ((position - player.currentTime) * 1000).toLong().coerceAtLeast(0)
        player.currentTime = position
        tick()
    }

    // Pre-roll on the start event, mid-roll at 30 s and post-roll on the end event, each with one
    // asset; the same bytes are signed, verified and parsed.
    private val manifestJson = """
        {"version": "1.2", "timebase": "mediatime",
         "breaks": [
           {"id": "pre", "start": {"type": "event", "event": "start"}, "duration": 10,
            "variants": [{"format": "single", "assets": [{"id": "p1", "type": "static", "uri": "https://ads.example/p1.mp4"}]}]},
           {"id": "mid", "start": 30, "duration": 15,
            "variants": [{"format": "single", "assets": [{"id": "m1", "type": "static", "uri": "https://ads.example/m1.mp4"}]}]},
           {"id": "post", "start": {"type": "event", "event": "end"}, "duration": 10,
            "variants": [{"format": "single", "assets": [{"id": "q1", "type": "static", "uri": "https://ads.example/q1.mp4"}]}]}
         ]}
    """.trimIndent()

    @Test
    fun signedManifestIsParsedAndItsBreaksStartAtTheirTimes() {
        val body = manifestJson.toByteArray()
        val signer = TestSigner()
        val verdict = verifyManifestSignature(signer.sign(body), body, listOf(signer.key))
        assertEquals(ManifestSignatureResult.Valid(signer.kid), verdict)
        val manifest = ManifestService().parseManifest(json(body.toString(Charsets.UTF_8)))

        val s = scheduler()
        s.updateManifest(manifest)
        s.tick()
        assertTrue("nothing starts before playback", started.isEmpty())
        s.markPlaybackStart()
        s.tick()
        assertEquals(listOf("pre"), started.map { it.first })
        s.completeBreak("pre")

        // Ticks at 10.0 and 29.5 stay before the mid-roll's 30 s start, so only pre has started.
        s.playTo(10.0)
        s.playTo(29.5)
        assertEquals(1, started.size)
        s.playTo(30.2)
        assertEquals("mid", started.last().first)
        // The context reports how far past its start the break began: 30.2 − 30.0 = 0.2 s.
        assertEquals(0.2, started.last().second.elapsedSec, 1e-6)
        s.completeBreak("mid")

        s.playTo(119.0)
        assertEquals(2, started.size)
        s.playTo(120.0) // the playhead at the duration marks content end; the post-roll has no delay
        assertEquals(listOf("pre", "mid", "post"), started.map { it.first })
        assertTrue(skipped.isEmpty())
    }

    @Test
    fun wallclockBreakJoinedLateTunesInOrIsSkipped() {
        val startMs = 1_700_000_000_000L
        val manifest = BreakManifest("1", Timebase.WALLCLOCK, listOf(mid("w", "2023-11-14T22:13:20Z", 60.0)))
        player.programDateTime = startMs + 20_000 // 20 s into a 60 s break

        // Twenty seconds into a 60 s break leaves 40 s, above the 5 s tune-in minimum, so the
        // break starts with tuneIn set and remainingSec 40.
        scheduler(tuneIn = TuneInConfig(true, 5.0)).apply { updateManifest(manifest); tick() }
        assertEquals("w", started.single().first)
        assertTrue(started.single().second.tuneIn)
        assertEquals(40.0, started.single().second.remainingSec, 1e-6)

        // A 50 s minimum exceeds the 40 s left and gives INSUFFICIENT_REMAINING; the default
        // config, with tune-in off, gives LATE. Both land in the shared skipped list in this
        // order.
        scheduler(tuneIn = TuneInConfig(true, 50.0)).apply { updateManifest(manifest); tick() }
        scheduler().apply { updateManifest(manifest); tick() }
        assertEquals(listOf("w" to AdBreakSkipReason.INSUFFICIENT_REMAINING, "w" to AdBreakSkipReason.LATE), skipped)
    }

    @Test
    fun removedBreaksAndPreRollsInsideTheStartDelayAreSkipped() {
        val s = scheduler()
        val pre = Break("pre", 0.0, 10.0, position = "pre", delay = 5.0, variants = singleVariant("a"))
        s.updateManifest(BreakManifest("1", Timebase.MEDIATIME, listOf(pre, mid("m", 60.0, 10.0)), adStartDelay = 8.0))
        // Dropping m from the manifest reports it REMOVED straight away, before playback starts,
        // which is why it comes first in skipped.
        s.updateManifest(BreakManifest("1", Timebase.MEDIATIME, listOf(pre), adStartDelay = 8.0))
        s.markPlaybackStart()
        // The pre-roll, with its own delay 5.0 under the manifest's adStartDelay 8.0, is skipped
        // as START_DELAY on the first tick and never started.
        s.tick()
        assertEquals(listOf("m" to AdBreakSkipReason.REMOVED, "pre" to AdBreakSkipReason.START_DELAY), skipped)
        assertTrue(started.isEmpty())
    }

    @Test
    fun backToBackBreaksChainAndStayOutOfTheTickWalk() {
        // With a 2.0 s chaining gap, a ends at 40 and b starts at 41, 1 s apart, so they chain; b
        // ends at 51 and c starts at 60, too far apart.
        val s = scheduler(chaining = ChainingConfig(true, 2.0))
        s.updateManifest(
            BreakManifest("1", Timebase.MEDIATIME, listOf(mid("a", 30.0, 10.0), mid("b", 41.0, 10.0), mid("c", 60.0, 10.0))),
        )
        s.markPlaybackStart()
        s.playTo(30.0)
        s.claimChain("a")
        assertEquals("b", s.getChainedSuccessor("a")?.id)
        assertNull("a 9 s gap is not back-to-back", s.getChainedSuccessor("b"))
        s.completeBreak("a")
        // After a completes, passing b's start does not fire onBreakStart; the chained break
        // becomes active only through activateChainedBreak.
        s.playTo(41.5)
        assertEquals(listOf("a"), started.map { it.first })
        s.activateChainedBreak("b")
        assertEquals("b", s.getActiveBreak()?.id)
    }

    @Test
    fun seekOverASnapbackBreakPlansIt() {
        val s = scheduler()
        s.setSnapbackOnSeek(true)
        s.updateManifest(BreakManifest("1", Timebase.MEDIATIME, listOf(mid("s", 30.0, 10.0, snapback = true))))
        s.markPlaybackStart()
        s.playTo(5.0)
        // Seeking from 5 to 60 crosses s at 30, so the plan carries s, its 30.0 start and the 60.0
        // target; once snapback on seek is off, a seek to 90 gives no plan.
        assertEquals(SnapbackRequest("s", 30.0, 60.0), s.planSeek(60.0))
        s.setSnapbackOnSeek(false)
        assertNull(s.planSeek(90.0))
    }

    @Test
    fun scheduledBreaksAreGroupedSortedAndMarkedPlayed() {
        val emitted = mutableListOf<List<ScheduledBreak>>()
        val tracker = ScheduledBreaksTracker(emit = { emitted += it })
        // p is pause-triggered and e has no variants; neither appears in the emitted rows.
        val pause = Break("p", EventTrigger("pause"), 5.0, variants = singleVariant("x"))
        val post = Break("z", EventTrigger("end"), 5.0, variants = singleVariant("y"))
        val empty = Break("e", 10.0, 5.0)
        val manifest = BreakManifest(
            "1", Timebase.MEDIATIME,
            listOf(post, mid("m60", 60.0, 5.0), pause, empty, mid("m30", 30.0, 5.0), Break("s", 0.0, 5.0, position = "pre", variants = singleVariant("w"))),
        )
        tracker.update(manifest)
        // Rows come out PRE first, then mid-rolls by start time, then POST, whatever the manifest
        // order.
        assertEquals(listOf("s", "m30", "m60", "z"), emitted.last().map { it.id })
        assertEquals(listOf(ScheduledBreakPosition.PRE, ScheduledBreakPosition.MID, ScheduledBreakPosition.MID, ScheduledBreakPosition.POST), emitted.last().map { it.position })
        // markPlayed emits a fresh list with played set, so the two emissions are the first update
        // and this call.
        tracker.markPlayed("m30")
        assertTrue(emitted.last().single { it.id == "m30" }.played)
        tracker.update(manifest)
        assertEquals("an unchanged list is not emitted again", 2, emitted.size)
    }

    @Test
    fun chainRecorderAndTransitionTimerReportAChain() {
        val measurements = mutableListOf<BreakTransitionMeasurement>()
        val reports = mutableListOf<BreakChainReport>()
        val timer = BreakTransitionTimer(clock) { measurements += it }
        val recorder = BreakChainRecorder(clock) { reports += it }

        // INTO_BREAK: the first-frame phase lands 300 ms after mark.
        timer.mark(BreakTransitionKind.INTO_BREAK, "a")
        clock.ms += 300
        timer.phase("first-frame")
        timer.settle(BreakTransitionKind.INTO_BREAK)
        recorder.breakBegan(mid("a", 30.0, 10.0), chained = false, knownSuccessorId = null)
        recorder.successorChanged("b")
        // The successor is buffered, not late, before the outgoing ad ends, so the switch path is
        // QUEUED and leadMs is the 600 ms from here to noteOutgoingEnd.
        timer.noteSuccessorBuffered("b", late = false)
        clock.ms += 600
        timer.noteOutgoingEnd()
        recorder.breakEnded("a")
        clock.ms += 100
        // The switch durationMs counts from noteOutgoingEnd: 100 + 200 = 300 ms, not just the 200
        // ms after mark.
        timer.mark(BreakTransitionKind.BREAK_TO_BREAK, "b")
        clock.ms += 200
        timer.settle(BreakTransitionKind.BREAK_TO_BREAK)
        recorder.breakBegan(mid("b", 40.0, 10.0), chained = true, knownSuccessorId = null)
        recorder.transitionMeasured(measurements.last())
        // b plays 10 000 ms between breakBegan and breakEnded, giving playedSec 10.0.
        clock.ms += 10_000
        recorder.breakEnded("b")
        // This OUT_OF_BREAK measurement supplies contentResumeMs 250; by the next line exactly one
        // report, for chain a, exists.
        recorder.transitionMeasured(BreakTransitionMeasurement(BreakTransitionKind.OUT_OF_BREAK, 250, "b"))

        assertEquals(listOf(TransitionPhase("first-frame", 300, 300)), measurements[0].phases)
        val switch = measurements[1]
        assertEquals(300L, switch.durationMs)
        assertEquals(BreakSwitchPath.QUEUED, switch.path)
        assertEquals(600L, switch.leadMs)
        val report = reports.single().toMap()
        assertEquals("a", report["chainId"])
        assertEquals(250L, report["contentResumeMs"])
        @Suppress("UNCHECKED_CAST")
        val breaks = report["breaks"] as List<Map<String, Any>>
        // a began before any successor was known; b was announced through successorChanged while a
        // played.
        assertEquals(listOf(false, true), breaks.map { it["announcedDuringChain"] })
        assertEquals("queued", breaks[1]["path"])
        assertEquals(10.0, breaks[1]["playedSec"])
    }
}
