/*
 * Runs each public Lens job end to end against the local ingest from LensTestBase, and reads the
 * reports back as parsed CMCD lines or raw JSON. The base class sets the clock to 1000, names
 * sessions s1, s2 and so on, and records heartbeat tickers instead of arming timers. Timestamps,
 * session ids and intervals can therefore be asserted exactly, and a heartbeat is fired by calling
 * the recorded tick. Tests that set the ingest system property clear it in finally, because the
 * property is process-wide and would otherwise reach later tests.
 */
package com.zalsalin.optiview.lens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** One run per job L1-L10, with the reports read back from a local ingest. */
class LensJobsTest : LensTestBase() {

    @Test
    fun `L1 configure sets the backend once and a conflicting backend throws`() {
        // This second ingest stands in for the built-in backend. Pointing INGEST_URL_PROPERTY at
        // it lets the test check that no report arrives there under DISABLED.
        Ingest().use { builtIn ->
            System.setProperty(TransportRuntime.INGEST_URL_PROPERTY, builtIn.url)
            try {
                Lens.configure(LensConfigureOptions.Builder(LensBackend.DISABLED).lifecycleFlush(false).build())
                // Repeating the same backend is accepted even though lifecycleFlush now differs;
                // only a different backend is refused.
                Lens.configure(LensConfigureOptions.Builder(LensBackend.DISABLED).build())
                assertThrows(IllegalArgumentException::class.java) {
                    Lens.configure(LensConfigureOptions.Builder(LensBackend.PRODUCTION).build())
                }
                // After configure, the development backend also counts as a conflicting backend.
                assertThrows(IllegalArgumentException::class.java) { Lens.useDevelopmentBackend(builtIn.url) }
                // join() declares the base ingest as its destination, so the session start still
                // reaches it.
                join().startSession()
                // DISABLED keeps the built-in queue off; declared destinations still get reports.
                assertEquals("t", ingest.awaitLines(1).single()["e"])
                assertTrue(builtIn.posts.isEmpty())
            } finally {
                System.clearProperty(TransportRuntime.INGEST_URL_PROPERTY)
            }
        }
    }

    @Test
    fun `L2 development backend gets join, startSession, emit and endSession as CMCD lines`() {
        Lens.useDevelopmentBackend(ingest.url)
        Lens.useDevelopmentBackend(ingest.url)
        // Repeating the same development URL passes, but a different URL fails with
        // IllegalStateException, not the IllegalArgumentException of a configure conflict.
        assertThrows(IllegalStateException::class.java) { Lens.useDevelopmentBackend("http://127.0.0.1:1/other") }
        // No destinations are declared, so every report here can reach the ingest only through the
        // development backend.
        val handle = track(Lens.join(LensJoinOptions.Builder("app").build()))
        handle.startSession(LensStartSessionOptions.Builder().contentId("movie-1").build())
        clock = 2_000L
        handle.emit(LensEventType.AD_START, LensAdPayload("ad-7", mapOf("adid" to "a1")))
        clock = 3_000L
        handle.endSession()

        val lines = ingest.awaitLines(3)
        assertTrue(ingest.posts.all { it.contentType == "application/cmcd" })
        assertEquals(listOf("t", "as", "ps"), lines.map { it["e"] })
        // sn counts this destination's reports 0, 1, 2, and ts is the manual clock at each call:
        // 1000, then 2000, then 3000.
        assertEquals(listOf("0", "1", "2"), lines.map { it["sn"] })
        assertEquals(listOf("1000", "2000", "3000"), lines.map { it["ts"] })
        // The ad id replaces cid on the ad report only; the end report goes back to movie-1.
        assertEquals(listOf("\"movie-1\"", "\"ad-7\"", "\"movie-1\""), lines.map { it["cid"] })
        // The end report carries namespace lens, not the app's namespace.
        assertEquals(listOf("\"app\"", "\"app\"", "\"lens\""), lines.map { it[vendor("ns")] })
        assertTrue(lines.all { it["sid"] == "\"s1\"" && it["v"] == "2" && it[vendor("p")] == "jvm" })
        assertEquals("\"a1\"", lines[1][vendor("adid")])
        assertEquals("q", lines[2]["sta"])
    }

    @Test
    fun `L3 join applies heartbeat, built-in batch and strict options`() {
        Lens.useDevelopmentBackend(ingest.url)
        val handle = track(
            Lens.join(
                LensJoinOptions.Builder("app").heartbeatMs(5_000).batch(batch(2)).strict(true).build(),
            ),
        )
        handle.startSession()
        // Exactly one ticker is armed, at the 5000 ms from join, once the session starts.
        assertEquals(5_000L, ticks.single().first)
        // Strict mode makes an invalid custom name throw; without strict mode the name is only
        // dropped, as L5 shows.
        assertThrows(IllegalArgumentException::class.java) { handle.emitCustom("not a name") }
        handle.emitCustom("ok")
        // With maxEvents 2, the start report and the custom event leave together in one post.
        val post = ingest.awaitPosts(1).single()
        assertEquals(listOf("t", "ce"), cmcdLines(post.body).map { it["e"] })
    }

    @Test
    fun `L4 sessions start, change source, roll over and end`() {
        val handle = join()
        assertNull(handle.session)
        val options = LensStartSessionOptions.Builder()
            .sessionId("sess-a").contentId("c1").streamingFormat("h").streamType("v").build()
        assertEquals("sess-a", handle.startSession(options).sessionId)
        // Passing false keeps the session open, so an e=c report goes out under sess-a with the
        // new content id.
        handle.reportSourceChange(LensSourceChange.Builder(false).contentId("c2").build())
        // Passing true rolls the session over: sess-a ends with ps, and s1 starts with t. Its id
        // comes from the factory because the change names no session.
        handle.reportSourceChange(LensSourceChange.Builder(true).hostname("cdn.example").build())
        assertEquals("s1", handle.session?.sessionId)
        // A change that only sets a hostname still reports, as e=h with the new h.
        handle.reportSourceChange(LensSourceChange.Builder(false).hostname("cdn2.example").build())
        handle.endSession()
        assertNull(handle.session)

        val lines = ingest.awaitLines(6)
        // The six lines trace both sessions: start, change and end for sess-a, then start,
        // hostname change and end for s1.
        assertEquals(listOf("t", "c", "ps", "t", "h", "ps"), lines.map { it["e"] })
        assertEquals(listOf("\"sess-a\"", "\"sess-a\"", "\"sess-a\"", "\"s1\"", "\"s1\"", "\"s1\""), lines.map { it["sid"] })
        assertEquals(mapOf("cid" to "\"c1\"", "sf" to "h", "st" to "v"), lines[0].filterKeys { it in setOf("cid", "sf", "st") })
        // The rollover keeps what the change leaves out.
        assertEquals(mapOf("cid" to "\"c2\"", "sf" to "h", "st" to "v"), lines[3].filterKeys { it in setOf("cid", "sf", "st") })
        assertEquals("\"cdn2.example\"", lines[4]["h"])
    }

    @Test
    fun `L5 typed and custom events carry payload keys and the ad content id`() {
        val handle = join()
        // Before any session this sends nothing, which is why the first line read back is the t of
        // startSession.
        handle.emitCustom("before-session")
        handle.startSession(LensStartSessionOptions.Builder().contentId("movie").build())
        // adasid is null, so it is left out of the report, while brid goes out under the vendor
        // prefix.
        handle.emit(LensEventType.AD_BREAK_START, LensPayload(mapOf("brid" to "b1", "adasid" to null)))
        handle.emit(LensEventType.AD_START, LensAdPayload("ad-1", mapOf("adid" to LensToken("x1"))))
        // AD_END with an empty ad payload still reports cid ad-1; the skip that follows is back to
        // movie.
        handle.emit(LensEventType.AD_END, LensAdPayload())
        handle.emit(LensEventType.AD_SKIP, null)
        // Custom numbers go out quoted. br is a CMCD key, so it is not taken as a custom key.
        handle.emitCustom("chapter-start", LensPayload(mapOf("chapter" to 3, "br" to 1)))
        // Without strict mode, the invalid name is dropped without throwing.
        handle.emitCustom("not a name")

        val lines = ingest.awaitLines(6)
        assertEquals(listOf("t", "abs", "as", "ae", "sk", "ce"), lines.map { it["e"] })
        assertEquals(listOf("movie", "movie", "ad-1", "ad-1", "movie", "movie").map { "\"$it\"" }, lines.map { it["cid"] })
        assertEquals("\"b1\"", lines[1][vendor("brid")])
        assertTrue(vendor("adasid") !in lines[1])
        assertEquals("x1", lines[2][vendor("adid")])
        assertEquals("\"chapter-start\"", lines[5]["cen"])
        assertEquals("\"3\"", lines[5][vendor("chapter")])
        assertTrue(vendor("br") !in lines[5])
    }

    @Test
    fun `L6 heartbeats tick with the heartbeat payload and follow the interval`() {
        val handle = join()
        handle.startSession()
        handle.setHeartbeatPayload(LensPayload(mapOf("bitrate_kbps" to 4500)))
        // Calling the recorded tick stands in for the timer firing a heartbeat.
        ticks.single().second()
        // Intervals under 1000 ms are refused. Setting 0 disarms the ticker, which leaves the list
        // empty.
        assertThrows(IllegalArgumentException::class.java) { handle.setHeartbeatInterval(999) }
        handle.setHeartbeatInterval(2_000)
        assertEquals(2_000L, ticks.single().first)
        handle.setHeartbeatInterval(0)
        assertTrue(ticks.isEmpty())
        handle.endSession()

        val lines = ingest.awaitLines(4)
        assertEquals(listOf("t", "t", "t", "ps"), lines.map { it["e"] })
        // Of the three t reports, only the first, from startSession before the payload was set,
        // lacks bitrate_kbps. Both the later ones and the end report carry it.
        assertEquals(listOf(null, "\"4500\"", "\"4500\"", "\"4500\""), lines.map { it[vendor("bitrate_kbps")] })
    }

    @Test
    fun `L7 consent, flush and dispose`() {
        val store = MemoryStore("user-1")
        LensUserId.persistWith(store)
        // The one destination holds up to 10 events, so reports wait here until a flush or a
        // dispose.
        val handle = join { destinations(listOf(dest { batch(batch(10)) })) }
        handle.startSession()
        handle.emitCustom("a")
        // The flush sends t and ce as the first post, carrying the stored id user-1.
        handle.flush()
        handle.emitCustom("purged")
        // Denying consent clears the id in the store, and the queued purged event never reaches
        // the ingest.
        handle.setConsent(LensConsent.DENIED)
        assertTrue(store.cleared)
        // This call is made while consent is denied, and no later post contains it.
        handle.emitCustom("dropped")
        handle.setConsent(LensConsent.GRANTED)
        // Once consent is granted again, dispose sends a second post, t then ps, and the session
        // is null afterwards.
        handle.dispose()
        handle.emitCustom("after-dispose")
        // Calls after dispose send nothing; the drain below confirms that only two posts arrived.
        handle.flush()
        assertNull(handle.session)

        val posts = ingest.awaitPosts(2).map { cmcdLines(it.body) }
        assertEquals(listOf(listOf("t", "ce"), listOf("t", "ps")), posts.map { lines -> lines.map { it["e"] } })
        assertEquals("\"user-1\"", posts[0][0][vendor("u")])
        // Denied consent forgot the id: a new one is minted and saved.
        assertEquals("\"${store.saved}\"", posts[1][0][vendor("u")])
        assertTrue(store.saved != "user-1")
        drainPosts()
        assertEquals(2, ingest.posts.size)
    }

    @Test
    fun `L8 session listeners see change, start and will-end, and their Lens calls are ignored`() {
        val handle = join()
        val seen = mutableListOf<String>()
        val listener = object : LensSessionListener {
            override fun onSessionStart(session: LensSession) {
                seen += "start ${session.sessionId}"
                // This Lens call inside a listener is ignored, so s1 is still open when
                // startSession returns.
                handle.endSession()
            }

            override fun onSessionWillEnd(session: LensSession) {
                seen += "will-end ${session.sessionId}"
            }

            override fun onSessionChange(session: LensSession?) {
                seen += "change ${session?.sessionId}"
            }
        }
        val throwing = object : LensSessionListener {
            override fun onSessionChange(session: LensSession?) = throw IllegalStateException("boom")
        }
        // The throwing listener is added first, yet the other listener is still called.
        handle.addSessionListener(throwing)
        // addSessionListener returns a closer that removes the listener, the same as
        // removeSessionListener does.
        val closer = handle.addSessionListener(listener)
        handle.startSession()
        assertEquals("s1", handle.session?.sessionId)
        handle.endSession()
        // Starting a session calls change and then start; ending it calls will-end and then change
        // with null.
        assertEquals(listOf("change s1", "start s1", "will-end s1", "change null"), seen)
        closer.close()
        handle.removeSessionListener(throwing)
        // With both listeners removed, this start notifies nobody, so seen stays at four entries.
        handle.startSession()
        assertEquals(4, seen.size)
        assertEquals(listOf("t", "ps", "t"), ingest.awaitLines(3).map { it["e"] })
    }

    @Test
    fun `L9 player facts become play states, status keys and app visibility reports`() {
        val player = FakePlayer()
        join { player(player) }
        val source = LensPlayerSource.Builder().url("https://cdn.example/live/index.m3u8").autoplay(true).build()
        val properties = LensPlayerProperties.Builder().visibility(LensVisibility.VISIBLE).build()
        // The source URL supplies the h and sf keys that every report below carries.
        player.fire(LensPlayerFact.Initial.Builder(source, properties).build())
        clock = 1_800L
        player.snapshot = LensPlayerSnapshot.Builder(0.5, false, false).build()
        player.fire(LensPlayerFact.Playing)
        // Sending the app to the background reports e=b with bg=true.
        PlayerBindings.appVisibilityChanged(true)
        player.fire(LensPlayerFact.Error.Builder(true, "E42").build())

        val lines = ingest.awaitLines(6)
        assertEquals(listOf("ps", "t", "ps", "b", "e", "ps"), lines.map { it["e"] })
        assertEquals(listOf("s", "s", "p", "p", "p", "f"), lines.map { it["sta"] })
        // The Playing fact arrives at 1800 and the facts began at 1000, so msd is 1800 − 1000 =
        // 800.
        assertEquals("800", lines[2]["msd"])
        assertEquals("true", lines[3]["bg"])
        // The error code goes out as an inner list holding one quoted string.
        assertEquals("(\"E42\")", lines[4]["ec"])
        assertTrue(lines.all { it["h"] == "\"cdn.example\"" && it["sf"] == "h" && it[vendor("pn")] == "\"fake-player\"" })
    }

    @Test
    fun `L10 every destination gets its own format, sequence, environment and user id`() {
        val store = MemoryStore()
        LensUserId.persistWith(store)
        // The device class is set process-wide and only known values are accepted, so fridge
        // throws.
        LensDeviceClass.report("tv")
        assertThrows(IllegalArgumentException::class.java) { LensDeviceClass.report("fridge") }
        Ingest().use { json ->
            val handle = join { destinations(listOf(dest(), dest(json.url) { format(LensFormat.JSON) })) }
            handle.startSession()
            handle.emitCustom("x")

            val lines = ingest.awaitLines(2)
            // The CMCD destination numbers its own reports 0 and 1, whatever the JSON destination
            // receives.
            assertEquals(listOf("0", "1"), lines.map { it["sn"] })
            assertEquals("tv", lines[0][vendor("dc")])
            assertEquals("\"${System.getProperty("os.name")}\"", lines[0][vendor("os")])
            // The store started empty, so a new id was minted and saved, and that saved id is what
            // both destinations report.
            assertEquals("\"${store.saved}\"", lines[1][vendor("u")])
            // JSON destinations take no heartbeats by default, and number their own reports.
            val post = json.awaitPosts(1).single()
            assertEquals("application/json", post.contentType)
            // The JSON destination's first report is the ce at sn 0, with no start heartbeat
            // before it.
            assertTrue(post.body.startsWith("[{\"e\":\"ce\",\"cen\":\"x\",\"ts\":1000,\"sid\":\"s1\",\"sn\":0,\"v\":2,"))
            assertTrue(post.body.contains("\"u\":\"${store.saved}\""))
        }
    }
}
