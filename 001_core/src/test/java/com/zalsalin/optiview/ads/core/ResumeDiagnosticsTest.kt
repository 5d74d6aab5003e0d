/*
 * Checks resume-point and clamp arithmetic, live-edge pushback, polling choice and the diagnostic
 * code catalogue. Every call is a pure function, so each assertion is a worked example of how its
 * inputs map to its result.
 */
package com.zalsalin.optiview.ads.core

import com.zalsalin.optiview.ads.core.generated.DIAGNOSTIC_CODES
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ResumeDiagnosticsTest {
    @Test
    fun resumePointFollowsInsertionTypeThenManifestOffsetThenAdDuration() {
        // In REPLACEMENT mode the client resumes at anchor plus ad duration (100 + 30 = 130),
        // ignoring the 45 s break duration, and marks the point as reconciled.
        assertEquals(
            ResumePoint(resume = true, position = 130.0, offset = 30.0, source = ResumePointSource.CLIENT, reconciled = true),
            resolveResumePoint(anchor = 100.0, duration = 45.0, adDuration = 30.0, insertionType = AdInsertionType.REPLACEMENT),
        )
        // INSERTION mode never moves the playhead: it stays at 100 with offset 0, even when a
        // resumeOffset is given.
        assertEquals(
            ResumePoint(false, 100.0, 0.0, ResumePointSource.CLIENT, false),
            resolveResumePoint(100.0, 45.0, 30.0, AdInsertionType.INSERTION, resumeOffset = 45.0),
        )
        // With no insertion type, a manifest resumeOffset wins (100 + 45). Without one, the ad
        // duration is used, and a NaN offset falls back to 0.
        assertEquals(
            ResumePoint(true, 145.0, 45.0, ResumePointSource.MANIFEST, false),
            resolveResumePoint(100.0, 45.0, 30.0, resumeOffset = 45.0),
        )
        assertEquals(ResumePointSource.AD_DURATION, resolveResumePoint(100.0, 45.0, 30.0).source)
        assertEquals(0.0, resolveResumePoint(100.0, 45.0, 30.0, resumeOffset = Double.NaN).offset, 0.0)
        // A seek position during the break snaps back to it, giving a negative offset of 90 − 100
        // = −10.
        assertEquals(
            ResumePoint(true, 90.0, -10.0, ResumePointSource.SNAPBACK, false),
            resolveResumePoint(ResumePointInputs(100.0, 45.0, 30.0, seekPosition = 90.0)),
        )
    }

    @Test
    fun resumeClampLivePushbackAndPolling() {
        // 130.1234 is past the end of 120, so it is clamped to the end and the 10.1234 overshoot
        // is reported rounded to 10.123.
        assertEquals(ResumeClamp(120.0, ResumeClampBound.END, 10.123, null), resolveResumeClamp(130.1234, 20.0, 120.0, 100.0))
        // A start of 30 plus a 2 s margin gives 32, and the 10 s shift is 32 − 22.
        assertEquals(ResumeClamp(32.0, ResumeClampBound.START, 10.0, null), resolveResumeClamp(22.0, 30.0, 120.0, 20.0, startMarginSec = 2.0))
        assertEquals(ResumeClamp(10.0, null, 0.0, ResumeStartClampSkipped(20.0, 20.0, 10.0)), resolveResumeClamp(10.0, 30.0, 120.0, 20.0))
        assertEquals(ResumeStartClampSkipped(20.0, null, null), resolveResumeClamp(10.0, 30.0, null, null).startClampSkipped)

        // Position 90 is pushed back to 70 inside a 0–100 window; 60 needs no move. The result
        // never goes below seekableStart (80), and a zero targetDuration gives null.
        assertEquals(70.0, resolveLiveStartPushback(position = 90.0, seekableStart = 0.0, seekableEnd = 100.0, targetDuration = 6.0)!!, 0.0)
        assertNull(resolveLiveStartPushback(60.0, 0.0, 100.0, 6.0))
        assertEquals(80.0, resolveLiveStartPushback(90.0, 80.0, 100.0, 6.0)!!, 0.0)
        assertNull(resolveLiveStartPushback(90.0, 0.0, 100.0, 0.0))

        // With no polling config the manifest is fetched once; otherwise the active or idle
        // interval is chosen.
        assertEquals(PollingDecision.Once, resolvePollingDecision(null, active = true))
        assertEquals(PollingDecision.Poll(5.0), resolvePollingDecision(Polling(30.0, 5.0), active = true))
        assertEquals(PollingDecision.Poll(30.0), resolvePollingDecision(Polling(30.0, 5.0), active = false))
        assertEquals(120.0, resolvePauseResumePoint(40.0, 60.0, 120.0))
        assertNull(resolvePauseResumePoint(70.0, 60.0, 120.0))
    }

    @Test
    fun diagnosticCatalogueAndImaErrorClasses() {
        val poll = DIAGNOSTIC_CODES["DA-MANIFEST-POLL-FAILED"]!!
        assertEquals(DiagnosticCategory.MANIFEST to DiagnosticLevel.WARN, poll.category to poll.level)
        assertEquals(DiagnosticLevel.ERROR, getDiagnosticCodeInfo("DA-MANIFEST-FETCH-FAILED")?.level)
        assertNull(getDiagnosticCodeInfo("DA-NOT-A-CODE"))
        // The catalogue keeps insertion order, so the first key is fixed.
        assertEquals(
            "the first entry keeps its place",
            "DA-BOOKMARK-START",
            DIAGNOSTIC_CODES.keys.first(),
        )
        assertEquals("DA-VAST-TIMEOUT", classifyImaAdError("VAST_LOAD_TIMEOUT"))
        assertEquals("DA-VAST-NO-FILL", classifyImaAdError("VAST_EMPTY_RESPONSE"))
        assertEquals("DA-VAST-IMA-ERROR", classifyImaAdError(null))
        // IMA error names are matched case-sensitively: the lowercase form falls through to the
        // generic code, as does null.
        assertEquals("DA-VAST-IMA-ERROR", classifyImaAdError("vast_load_timeout"))
        assertEquals("DA-AD-PLAYBACK-ERROR", adErrorCode(null))
    }
}
