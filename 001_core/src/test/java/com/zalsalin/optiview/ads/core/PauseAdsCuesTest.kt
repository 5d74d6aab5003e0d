/*
 * Covers pause-ad creative resolution from VAST, the pause-ad controller's timing, and
 * timed-metadata cue handling. `runNow` drives the suspend VAST resolver with a fetch lambda that
 * returns at once, and that lambda also records or fails fetches. `id3Geob` builds real ID3v2.4
 * bytes, so the GEOB parsers and `anvatoPayloadFromCue` are exercised on binary input. The
 * controller test moves a TestClock by hand and calls `tick`, so every show, resume and hide
 * happens at a known elapsed time.
 */
package com.zalsalin.optiview.ads.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/** Runs a suspend call whose fetches complete at once (no dispatcher needed). */
private fun <T> runNow(block: suspend () -> T): T {
    // Set by the continuation when the coroutine finishes; stays null if the block actually
    // suspends.
    var result: Result<T>? = null
    // With an empty context, `startCoroutine` runs the block on this thread up to its first real
    // suspension, so fetches that return at once complete the call before the next line.
    block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
    // Rethrows a failure from the block; a null result here means the block suspended and the `!!`
    // throws.
    return result!!.getOrThrow()
}

/**
 * A VAST 4.0 Wrapper that points at `tagUrl`, with one impression and one close-tracking URL that
 * the resolved creative must carry forward.
 */
private fun wrapper(tagUrl: String, impression: String) = """
    <VAST version="4.0"><Ad id="w"><Wrapper>
      <Impression><![CDATA[$impression]]></Impression>
      <VASTAdTagURI><![CDATA[$tagUrl]]></VASTAdTagURI>
      <Creatives><Creative><NonLinearAds><TrackingEvents>
        <Tracking event="close">https://t.example/wrapper-close</Tracking>
      </TrackingEvents></NonLinearAds></Creative></Creatives>
    </Wrapper></Ad></VAST>
""".trimIndent()

/**
 * The InLine target of the wrapper. Its impression URL contains an escaped `&amp;` that must come
 * out as a plain ampersand.
 */
private val inline = """
    <VAST version="4.0"><Ad id="i"><InLine>
      <Impression>https://t.example/inline-imp?a=1&amp;b=2</Impression>
      <Creatives><Creative><NonLinearAds>
        <NonLinear width="640" height="360">
          <StaticResource creativeType="IMAGE/PNG"><![CDATA[https://ads.example/pause.png]]></StaticResource>
          <NonLinearClickThrough>https://brand.example</NonLinearClickThrough>
          <NonLinearClickTracking>https://t.example/click</NonLinearClickTracking>
        </NonLinear>
        <TrackingEvents><Tracking event="creativeView">https://t.example/view</Tracking></TrackingEvents>
      </NonLinearAds></Creative></Creatives>
    </InLine></Ad></VAST>
""".trimIndent()

/** An ID3v2.4 tag holding one UTF-8 GEOB frame. */
private fun id3Geob(description: String, mimeType: String, payload: String): ByteArray {
    // GEOB body: encoding byte 3 (UTF-8 in ID3v2.4), then the MIME type, file name and
    // description, each NUL-terminated, then the payload with no terminator.
    val body = ByteArrayOutputStream().apply {
        write(3)
        write("$mimeType\u0000".toByteArray())
        write("cue.txt\u0000$description\u0000$payload".toByteArray())
    }.toByteArray()
    // Synchsafe integers keep 7 bits per byte. For example, 200 encodes as 0, 0, 1, 72, since 200
    // = 1 × 128 + 72.
    fun synchsafe(n: Int) = byteArrayOf((n shr 21 and 0x7F).toByte(), (n shr 14 and 0x7F).toByte(), (n shr 7 and 0x7F).toByte(), (n and 0x7F).toByte())
    // Frame header: the four-byte id, the synchsafe body size and two zero flag bytes.
    val frame = "GEOB".toByteArray() + synchsafe(body.size) + byteArrayOf(0, 0) + body
    // Tag header: "ID3", version 4, revision 0, no flags, then the synchsafe size of everything
    // that follows.
    return "ID3".toByteArray() + byteArrayOf(4, 0, 0) + synchsafe(frame.size) + frame
}

class PauseAdsCuesTest {
    @Test
    fun pauseCreativeIsResolvedThroughAWrapper() {
        val fetched = mutableListOf<String>()
        val result = runNow {
            // The fetch lambda records each requested URL and answers with the InLine document.
            VastPauseParser.resolvePauseCreative(wrapper("https://vast.example/inline.xml", "https://t.example/wrapper-imp")) {
                fetched += it
                inline
            }
        }
        assertEquals(listOf("https://vast.example/inline.xml"), fetched)
        assertNull(result.reason)
        val creative = result.creative!!
        assertEquals("image", creative.kind)
        assertEquals("https://ads.example/pause.png", creative.url)
        assertEquals("https://brand.example", creative.clickThrough)
        // Impressions run wrapper first, then InLine, and the InLine creativeView tracking URL is
        // appended to the same list.
        assertEquals(
            listOf("https://t.example/wrapper-imp", "https://t.example/inline-imp?a=1&b=2", "https://t.example/view"),
            creative.impressions,
        )
        assertEquals(listOf("https://t.example/wrapper-close"), creative.closeTracking)
        assertEquals(listOf("https://t.example/click"), creative.clickTracking)
    }

    @Test
    fun wrapperChainsFailWithTheirReasons() {
        var fetches = 0
        // The wrapper points at itself, so resolution stops after 5 fetches with no creative and
        // reason "wrapper-depth-exceeded".
        val loop = runNow { VastPauseParser.resolvePauseCreative(wrapper("https://vast.example/w", "")) { fetches++; wrapper("https://vast.example/w", "") } }
        assertEquals(VastPauseResult(null, "wrapper-depth-exceeded"), loop)
        assertEquals(5, fetches)
        // A throwing fetch becomes reason "fetch-failed" rather than an exception, and an empty
        // VAST gives "no-creative".
        assertEquals("fetch-failed", runNow { VastPauseParser.resolvePauseCreative(wrapper("https://vast.example/x", "")) { error("offline") } }.reason)
        assertEquals("no-creative", runNow { VastPauseParser.resolvePauseCreative("<VAST/>") { "" } }.reason)

        val linear = VastPauseParser.parsePauseCreative(
            """<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles>
               <MediaFile delivery="streaming" type="application/x-mpegURL">https://ads.example/v.m3u8</MediaFile>
               <MediaFile delivery="progressive" type="video/mp4">https://ads.example/v.mp4</MediaFile>
               </MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>""",
        )
        // From a Linear creative, the progressive MP4 is chosen over the streaming HLS file listed
        // before it.
        assertEquals("video" to "https://ads.example/v.mp4", linear?.kind to linear?.url)
    }

    @Test
    fun pauseAdShowsAfterItsDelayAndGatesResume() {
        val clock = TestClock()
        val events = mutableListOf<String>()
        val controller = PauseAdController(clock).apply {
            setCallbacks(onShow = { events += "show:${it.breakInfo.id}:${it.mediaType}" }, onHide = { events += "hide:$it" }, onResumeAllowed = { events += "resume:$it" })
        }
        val image = Asset("img", "static", "https://ads.example/p.png", mediaType = "image")
        // "empty" has a pause trigger but no assets, "p1" shows 2 s after pause and can be skipped
        // after 5 s, and "mid" is time-triggered, so only p1 can be shown on pause.
        controller.updateManifest(
            BreakManifest(
                "1", Timebase.MEDIATIME,
                listOf(
                    Break("empty", EventTrigger("pause"), 10.0, variants = listOf(BreakVariant(BreakFormat.SINGLE))),
                    Break("p1", EventTrigger("pause", delay = 2.0), 10.0, controls = Controls(skipOffset = 5.0), variants = listOf(BreakVariant(BreakFormat.SINGLE, listOf(image)))),
                    Break("mid", 30.0, 10.0),
                ),
            ),
        )
        controller.onPause()
        assertFalse(controller.isShowing())
        clock.ms += 2_000
        controller.tick()
        assertEquals(listOf("show:p1:image"), events)
        clock.ms += 3_000
        // Three seconds into display, before the 5 s skip offset, `onResume` returns false and
        // content stays paused.
        assertFalse("content stays paused before the skip offset", controller.onResume())
        clock.ms += 2_000
        controller.tick()
        assertTrue(controller.onResume())
        // At 5 s the resume is allowed, and the resume callback fires before the hide.
        assertEquals(listOf("show:p1:image", "resume:p1", "hide:p1"), events)

        controller.onPause()
        clock.ms += 5_000
        controller.tick()
        assertFalse("the rotation is used up", controller.isShowing())
        controller.reset()
        controller.setAdBreakActive(true)
        controller.onPause()
        // During an active ad break, resuming is allowed straight after a pause.
        assertTrue(controller.onResume())
    }

    @Test
    fun anvatoCuesMapPtsToMediaTimeAndMatchBreakEnds() {
        val tracker = MetadataCueTracker()
        fun id3(startTime: Double, payload: String) = TimedMetadataCue("id3", startTime, description = ANVATO_ID3_DESCRIPTION, messageData = payload)

        // The media time 100.0 is paired with pts 5000.5 from the payload, and "type=cue_end" is
        // also handled. "type=beacon" and cues with another description are ignored.
        assertTrue(tracker.handleCue(id3(100.0, "type=cue&pts=5000.5")))
        assertTrue(tracker.handleCue(id3(130.5, "type=cue_end&pts=5031")))
        assertFalse(tracker.handleCue(id3(140.0, "type=beacon&pts=5040")))
        assertFalse(tracker.handleCue(TimedMetadataCue("id3", 1.0, description = "Other", messageData = "type=cue&pts=1")))
        // Lookups tolerate 0.003 of difference in pts but not 0.1.
        assertEquals(100.0, tracker.mediaTimeForPts(5000.503)!!, 0.0)
        assertNull(tracker.mediaTimeForPts(5000.6))
        // The end cue's pts 5031 minus the start's 5000.5 gives 30.5 s, accepted against a 30 s
        // break; against 20 s it is not accepted.
        assertEquals(BreakEndMatch(130.5, 30.5, accepted = true), tracker.breakEnd(5000.5, 30.0))
        assertEquals(false, tracker.breakEnd(5000.5, 20.0)?.accepted)

        val geob = TimedMetadataCue(
            "emsg", 45.0, schemeIdUri = "https://aomedia.org/emsg/ID3", ptsOffset = 8.0,
            raw = id3Geob(ANVATO_ID3_DESCRIPTION, ANVATO_ID3_MIME_TYPE, "type=cue&pts=42"),
        )
        assertEquals("type=cue&pts=42", anvatoPayloadFromCue(geob))
        assertTrue(tracker.handleCue(geob))
        // This emsg cue maps pts 42 to 50.0, which equals pts plus its ptsOffset of 8, not the
        // cue's startTime of 45.
        assertEquals(50.0, tracker.mediaTimeForPts(42.0)!!, 0.0)
        // Two start cues are tracked: the ID3 one at 100 and the GEOB one. The cue_end adds no
        // entry.
        assertEquals(2, tracker.size)
    }

    @Test
    fun cuePayloadsAndGeobFramesFollowTheirEncodings() {
        assertEquals(
            mapOf("type" to "cue", "pts" to "1.5", "x" to "%ZZ", "note" to "a é", "flag" to ""),
            parseAnvatoPayload("type=cue&pts=1%2E5&x=%ZZ&type=dup&note=a+%C3%A9&flag"),
        )
        val cue = { payload: String -> TimedMetadataCue("emsg", 0.0, schemeIdUri = ANVATO_EMSG_SCHEME_ID_URI, messageData = payload) }
        // A hex pts "0x10" reads as 16, and a pts that decodes to a blank reads as 0. "Infinity"
        // and non-start cue types give null.
        assertEquals(16.0, anvatoBreakCuePts(cue("type=cue&pts=0x10"))!!, 0.0)
        assertEquals(0.0, anvatoBreakCuePts(cue("type=cue&pts=%20"))!!, 0.0)
        assertNull(anvatoBreakCuePts(cue("type=cue&pts=Infinity")))
        assertNull(anvatoBreakCuePts(cue("type=cue_end&pts=3")))

        val frame = parseId3GeobFrames(id3Geob("desc", "text/plain", "payload")).single()
        assertEquals(listOf("text/plain", "cue.txt", "desc", "payload"), listOf(frame.mimeType, frame.fileName, frame.description, frame.data.decodeToString()))
        // UTF-16 GEOB body: encoding byte 1, a Latin MIME type, a file name with a little-endian
        // BOM and a two-byte terminator, a description "d" without its own BOM, and one payload
        // byte.
        val utf16 = byteArrayOf(1) + "x/y\u0000".toByteArray() + byteArrayOf(0xFF.toByte(), 0xFE.toByte(), 'f'.code.toByte(), 0, 0, 0) +
            byteArrayOf('d'.code.toByte(), 0, 0, 0) + byteArrayOf(7)
        assertEquals(listOf("f", "d"), parseId3GeobBody(utf16)!!.let { listOf(it.fileName, it.description) })
        assertTrue(parseId3GeobFrames("ID3".toByteArray()).isEmpty())
        // Cutting 3 bytes leaves the frame shorter than its declared size, so no frame is returned
        // rather than a partial one.
        val truncated = id3Geob("d", "m", "p").let { it.copyOf(it.size - 3) }
        assertTrue(parseId3GeobFrames(truncated).isEmpty())
    }
}
