/*
 * Runs one shared set of contract checks against any PlayerAdapter that a subclass builds. Each
 * test reads the lazily created adapter, which is cached in a private field so every read within a
 * test returns the same instance. The JUnit teardown destroys that instance and forgets it, so the
 * next test starts from a fresh adapter. The volume delivery check depends on the subclass hook
 * and is skipped through an assumption when the hook reports it could not fire the event.
 */
package com.zalsalin.optiview.ads.testkit

import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.core.PlayerAdapterEvent
import com.zalsalin.optiview.ads.core.VideoQuality
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test

/**
 * Reusable PlayerAdapter conformance suite. Concrete adapter implementations
 * subclass this and supply [createAdapter] (plus optional [triggerVolumeChange]);
 * the suite then runs the identical contract assertions against each adapter.
 *
 * Assertions are limited to what an adapter without a loaded stream can satisfy:
 * initial state, volume clamp + getter, mute getter, optional quality selection,
 * buffering-capability reporting, `preload` not throwing, listener `.on`/`.off`
 * lifecycle, and idempotent `destroy()`. `volumechange` delivery is only checked
 * when the subclass can trigger it.
 */
abstract class PlayerAdapterConformanceTest {

    /** Supply a freshly-constructed adapter under test. */
    abstract fun createAdapter(): PlayerAdapter

    /**
     * Stays null until a test first reads adapter, and is reset to null after every test by the
     * teardown.
     */
    private var current: PlayerAdapter? = null

    /**
     * Builds the adapter on first read and returns the cached instance afterward, so createAdapter
     * runs at most once per test.
     */
    private val adapter: PlayerAdapter
        get() = current ?: createAdapter().also { current = it }

    /**
     * Override to cause the wrapped player to report a `volumechange`. Return true if
     * it did. Default returns false, in which case the delivery test is skipped.
     */
    open fun triggerVolumeChange(adapter: PlayerAdapter): Boolean = false

    @After
    fun tearDownConformanceAdapter() {
        // Only destroys an adapter that a test actually created; tests that never read adapter
        // leave nothing to release.
        current?.destroy()
        // Clearing the cache makes the next test build a new adapter instead of reusing one that
        // was already destroyed.
        current = null
    }

    // ---- PlayerAdapter properties ----

    @Test
    fun volumeIsSettableAndClampedToUnitRange() {
        adapter.volume = 0.5
        assertEquals(0.5, adapter.volume, 1e-4)
        // Out-of-range values must be clamped: 1.5 reads back as 1.0 and -0.3 reads back as 0.0,
        // each within a 1e-4 tolerance.
        adapter.volume = 1.5
        assertEquals(1.0, adapter.volume, 1e-4)
        adapter.volume = -0.3
        assertEquals(0.0, adapter.volume, 1e-4)
    }

    @Test
    fun muteIsSettableAndReflected() {
        adapter.muted = true
        assertTrue(adapter.muted)
        adapter.muted = false
        assertFalse(adapter.muted)
    }

    @Test
    fun initialStateIsLiveLike() {
        // A new adapter must report a time of zero, an infinite duration and a paused state.
        assertEquals(0.0, adapter.currentTime, 1e-4)
        assertTrue("unset duration maps to +Infinity", adapter.duration.isInfinite())
        assertTrue(adapter.paused)
    }

    @Test
    fun programDateTimeIsNullWithoutStream() {
        // Without a loaded stream there is no program date time to report.
        assertNull(adapter.programDateTime)
    }

    @Test
    fun videoQualitySelectionIsOptionalAndSafe() {
        // Quality selection is optional: clearing the selection must report the same
        // result as selecting the lowest quality, and clearing again reports false.
        val selected = adapter.setVideoQuality(VideoQuality.LOWEST)
        val cleared = adapter.setVideoQuality(null)
        assertEquals(selected, cleared)
        assertFalse(adapter.setVideoQuality(null))
    }

    @Test
    fun supportsParallelBufferingIsBooleanOrNull() {
        val supported = adapter.supportsParallelBuffering
        assertTrue(supported == null || supported == true || supported == false)
    }

    // ---- PlayerAdapter methods ----

    @Test
    fun wrappedPlayerIsStableAcrossReads() {
        assertSame(adapter.wrappedPlayer, adapter.wrappedPlayer)
    }

    @Test
    fun preloadDoesNotThrow() {
        adapter.preload("https://example.com/stream.m3u8")
    }

    @Test
    fun subscribeAndUnsubscribeDoNotThrowForEveryEvent() {
        PlayerAdapterEvent.entries.forEach { event ->
            val handler: (Any?) -> Unit = {}
            adapter.on(event, handler)
            adapter.off(event, handler)
        }
    }

    @Test
    fun destroyIsIdempotent() {
        // The teardown destroys this same cached adapter once more, so it receives three destroy
        // calls in total.
        adapter.destroy()
        adapter.destroy() // second call must be safe
    }

    // ---- listener contract: `.on` delivers `volumechange`; `.off` stops it ----

    @Test
    fun deliversVolumeChangeToSubscribersAndStopsAfterOff() {
        var count = 0
        val handler: (Any?) -> Unit = { count++ }
        adapter.on(PlayerAdapterEvent.VOLUMECHANGE, handler)
        // A false return marks the test as skipped rather than failed; the handler is subscribed
        // first so that any event the hook fires is counted.
        assumeTrue(
            "platform cannot trigger volumechange headlessly (covered by on-device integration)",
            triggerVolumeChange(adapter),
        )
        assertTrue("subscribed handler should have fired", count > 0)
        // The count is saved so the second trigger, made after off, can be shown to add nothing;
        // that trigger's return value is ignored.
        val afterSubscribed = count
        adapter.off(PlayerAdapterEvent.VOLUMECHANGE, handler)
        triggerVolumeChange(adapter)
        assertEquals("handler must not fire after off()", afterSubscribed, count)
    }
}
