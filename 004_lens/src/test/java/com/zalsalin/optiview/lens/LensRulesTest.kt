/*
 * Checks, one rule at a time, what the Lens jobs rest on: option and key validation, strict mode,
 * batching, destination filters, backoff and cease after HTTP answers, the exit flush, consent,
 * source-change checks, and where production reports go. Most tests replace the network with
 * capture, which records url, body and content type synchronously, so the list can be read right
 * after each call. The others use the local ingest and wait for posts, or drain the poster thread.
 */
package com.zalsalin.optiview.lens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Lens jobs rest on. */
class LensRulesTest : LensTestBase() {

    /** Captures the posts synchronously instead of sending them. */
    private fun capture(): MutableList<Triple<String, String, String>> {
        val posts = mutableListOf<Triple<String, String, String>>()
        // The override receives every post in place of the network, and LensTestBase clears it
        // after each test.
        TransportRuntime.postOverride = { url, body, contentType -> posts += Triple(url, body, contentType) }
        return posts
    }

    @Test
    fun `join rejects invalid options before it locks the backend`() {
        // Each builder breaks one rule: a heartbeat under 1000 ms or negative, maxEvents 0, a
        // maxDelayMs that is negative or one past the Int range (2147483648), a player that is not
        // an adapter, or a player with heartbeats turned off.
        val invalid = listOf<LensJoinOptions.Builder.() -> Unit>(
            { heartbeatMs(999) },
            { heartbeatMs(-1) },
            { batch(batch(0)) },
            { batch(batch(null, -1)) },
            { batch(batch(null, Int.MAX_VALUE + 1L)) },
            { player("a string player") },
            { player(FakePlayer()).heartbeatMs(0) },
        )
        for (options in invalid) {
            assertThrows(IllegalArgumentException::class.java) { join(configure = options) }
        }
        // Rejected namespaces: empty, containing any upper case, 65 characters long, or containing
        // a non-ASCII letter.
        for (namespace in listOf("", "LENS", "Lens", "a".repeat(65), "caf\u00e9")) {
            assertThrows(IllegalArgumentException::class.java) { join(namespace) }
        }
        // Nothing above locked PRODUCTION.
        Lens.configure(LensConfigureOptions.Builder(LensBackend.DISABLED).build())
    }

    @Test
    fun `a second adapter on one player is refused in strict mode and left unobserved otherwise`() {
        val target = Any()
        join { player(FakePlayer(target)) }
        // In strict mode, a second adapter on the same target fails with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { join { player(FakePlayer(target)).strict(true) } }
        val second = FakePlayer(target)
        join { player(second) }
        // Outside strict mode the join succeeds, but the second adapter is never subscribed.
        assertFalse(second.subscribed)
    }

    @Test
    fun `custom keys that break the rules are dropped, or throw in strict mode`() {
        val posts = capture()
        val handle = join()
        handle.startSession()
        // Each entry breaks one rule: a CMCD key, a key Lens owns, upper case, a 43-character
        // name, NaN, a token that starts with a digit, or a token longer than 64 characters.
        val bad = mapOf(
            "sid" to "reserved by CMCD", "u" to "owned by Lens", "Upper" to 1, "a".repeat(43) to 1,
            "nan" to Double.NaN, "tok" to LensToken("1abc"), "long_tok" to LensToken("a".repeat(65)),
        )
        // The prefix is 22 characters, and 22 + 42 = 64, so 42 is the longest accepted custom key;
        // 43 characters would give 65.
        val longest = "k".repeat(42)
        handle.emitCustom("ev", LensPayload(bad + ("good" to 1) + (longest to 1)))
        val line = cmcdLines(posts.last().second).single()
        // Removing LENS_RESERVED and ns leaves only the payload keys, in sorted wire order.
        val custom = line.keys.filter { it.startsWith(vendor("")) }.map { it.removePrefix(vendor("")) } - LENS_RESERVED - "ns"
        assertEquals(listOf("good", longest), custom)
        // The longest accepted key goes out at the spec's 64 characters.
        assertEquals(64, line.keys.single { it.endsWith(longest) }.length)
        val strict = join { strict(true) }
        for ((key, value) in bad) {
            assertThrows(IllegalArgumentException::class.java) { strict.emitCustom("ev", LensPayload(mapOf(key to value))) }
        }
        // In strict mode, a custom event name of 65 characters throws.
        assertThrows(IllegalArgumentException::class.java) { strict.emitCustom("x".repeat(65)) }
    }

    @Test
    fun `a queue posts when it reaches maxEvents, or once maxDelayMs after its first event`() {
        Ingest().use { delayed ->
            val handle = join {
                // The first destination posts as soon as it holds two events. The second can hold
                // 100, so it posts only once 50 ms have passed since its first event.
                destinations(listOf(dest { batch(batch(2)) }, dest(delayed.url) { batch(batch(100, 50)) }))
            }
            handle.startSession()
            handle.emitCustom("a")
            assertEquals(listOf("t", "ce"), cmcdLines(ingest.awaitPosts(1).single().body).map { it["e"] })
            assertEquals(listOf("t", "ce"), cmcdLines(delayed.awaitPosts(1).single().body).map { it["e"] })
        }
    }

    @Test
    fun `destination filters and heartbeat settings choose what each destination gets`() {
        val posts = capture()
        val byNamespace = dest("http://127.0.0.1:1/lens") { filter(LensDestinationFilter.Builder().namespaces(listOf("lens")).build()) }
        val byEvent = dest("http://127.0.0.1:1/chapter") { filter(LensDestinationFilter.Builder().events(listOf("chapter", "abs")).build()) }
        val noBeats = dest("http://127.0.0.1:1/quiet") { heartbeat(false) }
        val jsonBeats = dest("http://127.0.0.1:1/json") { format(LensFormat.JSON).heartbeat(true) }
        val handle = join { destinations(listOf(byNamespace, byEvent, noBeats, jsonBeats)) }
        handle.startSession()
        handle.emitCustom("chapter")
        handle.emitCustom("other")
        handle.emit(LensEventType.AD_BREAK_START)
        handle.endSession()
        // For JSON, the regex reads the first e in the body, which here is the one report each
        // post carries.
        fun events(url: String) = posts.filter { it.first == url }.map { (_, body, type) ->
            if (type == "application/json") Regex("\"e\":\"(\\w+)\"").find(body)!!.groupValues[1] else cmcdLines(body).single()["e"]
        }
        // The namespace filter lets only the end report through, because that report carries
        // namespace lens.
        assertEquals(listOf("ps"), events(byNamespace.url))
        // The event filter matches a custom event by its name, so chapter passes and other does
        // not.
        assertEquals(listOf("ce", "abs"), events(byEvent.url))
        // With heartbeats off, even the t of startSession is withheld.
        assertEquals(listOf("ce", "ce", "abs", "ps"), events(noBeats.url))
        // Turning heartbeats on is what gives this JSON destination its t.
        assertEquals(listOf("t", "ce", "ce", "abs", "ps"), events(jsonBeats.url))
    }

    @Test
    fun `a 5xx answer backs off until a flush, and a 410 answer ceases the endpoint`() {
        val handle = join()
        ingest.status = 503
        handle.startSession()
        // The post and its answer happen on the poster thread, so the backoff is polled for.
        awaitTrue("backoff") { TransportRuntime.backoffRemainingMs(ingest.url) > 0 }
        handle.emitCustom("held")
        drainPosts()
        // During the backoff, held is queued, not sent.
        assertEquals(1, ingest.posts.size)
        ingest.status = 410
        // The flush sends the held event despite the backoff, and the 410 answer then ceases the
        // endpoint.
        handle.flush()
        assertEquals("ce", cmcdLines(ingest.awaitPosts(2)[1].body).single()["e"])
        awaitTrue("cease") { TransportRuntime.isCeased(ingest.url) }
        handle.emitCustom("dropped")
        handle.flush()
        drainPosts()
        // After the cease, later events are dropped even when flushed.
        assertEquals(2, ingest.posts.size)
    }

    @Test
    fun `backoff keeps the newest 128 events and a 2xx answer clears it`() {
        val handle = join()
        ingest.status = 500
        handle.startSession()
        awaitTrue("backoff") { TransportRuntime.backoffRemainingMs(ingest.url) > 0 }
        ingest.status = 204
        // 130 events pass while backing off, and only the newest 128 are kept, so e0 and e1 (130 −
        // 128 = 2) are dropped and the retry starts at e2.
        repeat(130) { handle.emitCustom("e$it") }
        // The retry waits for the backoff to run out, well within the 10 s that awaitPosts allows.
        val retry = cmcdLines(ingest.awaitPosts(2)[1].body)
        assertEquals(128, retry.size)
        assertEquals("\"e2\"", retry.first()["cen"])
        handle.emitCustom("after")
        assertEquals("\"after\"", cmcdLines(ingest.awaitPosts(3)[2].body).single()["cen"])
        // The 2xx answers cleared the backoff: the next failure waits 1 s again, not twice as long.
        ingest.status = 500
        handle.emitCustom("failing")
        awaitTrue("a new backoff") { TransportRuntime.backoffRemainingMs(ingest.url) > 0 }
        assertTrue(TransportRuntime.backoffRemainingMs(ingest.url) <= 1_000)
    }

    @Test
    fun `the exit flush sends pending batched events, and nothing with lifecycleFlush false`() {
        Lens.configure(LensConfigureOptions.Builder(LensBackend.DISABLED).build())
        // A 60 s delay and room for 100 events mean that nothing posts on its own here.
        val handle = join { destinations(listOf(dest { batch(batch(100, 60_000)) })) }
        handle.startSession()
        handle.emitCustom("a")
        TransportRuntime.flushAtExit()
        // The flush waited for the poster: the batch has arrived when it returns.
        assertEquals(listOf("t", "ce"), cmcdLines(ingest.posts.single().body).map { it["e"] })
        // The backend stays DISABLED, so changing only lifecycleFlush is accepted.
        Lens.configure(LensConfigureOptions.Builder(LensBackend.DISABLED).lifecycleFlush(false).build())
        handle.emitCustom("b")
        TransportRuntime.flushAtExit()
        drainPosts()
        // With lifecycleFlush false, the exit flush leaves b unsent.
        assertEquals(1, ingest.posts.size)
    }

    @Test
    fun `a handle without consent sends nothing, not even its session end`() {
        val posts = capture()
        val handle = join { consent(LensConsent.DENIED) }
        handle.startSession()
        handle.emitCustom("a")
        handle.endSession()
        // Without consent, no session start, event or end is posted, and no heartbeat ticker is
        // armed.
        assertTrue(posts.isEmpty() && ticks.isEmpty())
        handle.startSession()
        handle.setConsent(LensConsent.GRANTED)
        // Granting consent sends exactly one report, the t of the session started while consent
        // was denied.
        assertEquals("t", cmcdLines(posts.single().second).single()["e"])
    }

    @Test
    fun `source changes are validated and report only real changes of an open session`() {
        val posts = capture()
        val handle = join()
        // With no open session, the change sends nothing, even though it asks for a new session.
        handle.reportSourceChange(LensSourceChange.Builder(true).contentId("ignored").build())
        assertTrue(posts.isEmpty())
        handle.startSession(LensStartSessionOptions.Builder().contentId("c1").build())
        for (change in listOf(
            LensSourceChange.Builder(false).contentId(""),
            LensSourceChange.Builder(false).hostname("h\u00e9"),
            LensSourceChange.Builder(false).streamingFormat("x"),
        )) {
            assertThrows(IllegalArgumentException::class.java) { handle.reportSourceChange(change.build()) }
        }
        handle.reportSourceChange(LensSourceChange.Builder(false).contentId("c1").streamingFormat("d").build())
        handle.reportSourceChange(LensSourceChange.Builder(false).contentId("c2").build())
        // After the start report, these two changes give a single c report, and it carries the sf
        // d set by the first change.
        val lines = posts.map { cmcdLines(it.second).single() }
        assertEquals(listOf("t", "c"), lines.map { it["e"] })
        assertEquals("d", lines[1]["sf"])
    }

    @Test
    fun `production reports go to lens-ingest-url when set, and the override redirects the built-in queue`() {
        val posts = capture()
        // Under PRODUCTION, with no ingest property set, nothing is posted.
        track(Lens.join(LensJoinOptions.Builder("app").build())).startSession()
        assertTrue(posts.isEmpty())
        System.setProperty(TransportRuntime.INGEST_URL_PROPERTY, "http://127.0.0.1:1/prod")
        try {
            track(Lens.join(LensJoinOptions.Builder("app").build())).startSession()
            TransportRuntime.ingestOverride = "http://127.0.0.1:1/override"
            track(Lens.join(LensJoinOptions.Builder("app").build())).startSession()
        } finally {
            System.clearProperty(TransportRuntime.INGEST_URL_PROPERTY)
        }
        // The property sets the destination of production reports, and the override takes
        // precedence over it.
        assertEquals(listOf("http://127.0.0.1:1/prod", "http://127.0.0.1:1/override"), posts.map { it.first })
    }
}
