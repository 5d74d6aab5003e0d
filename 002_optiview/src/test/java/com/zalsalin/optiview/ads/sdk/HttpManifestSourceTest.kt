/*
 * Tests the manifest path end to end against a loopback MockWebServer whose dispatcher replies
 * with whatever `response` currently holds. Each test first sets that reply through serve(), then
 * drives the source with fetchManifest() or startPolling(). Bodies are signed with a key pair made
 * for the test instance, whose public half is registered under kid "test". Diagnostics from the
 * manifest interceptor are gathered in a queue, so tests can assert on code and context. Teardown
 * cancels the coroutine scope before shutting down the server.
 */
package com.zalsalin.optiview.ads.sdk

import com.zalsalin.optiview.ads.core.BreakManifest
import com.zalsalin.optiview.ads.core.ManifestSignatureKey
import com.zalsalin.optiview.ads.core.Timebase
import java.io.IOException
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** The manifest path of [HttpManifestSource]: HTTP fetch from 127.0.0.1, Ed25519 signature check, parse, polling. */
class HttpManifestSourceTest {
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val server = MockWebServer()
    /**
     * A SupervisorJob keeps one failed child from cancelling the scope; polling runs on
     * Dispatchers.Default, off the test thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Thread-safe, since polling can report diagnostics from a worker thread.
     */
    private val diagnostics = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
    private lateinit var source: HttpManifestSource

    /**
     * Volatile because the test thread writes it while the server thread reads it; a test that
     * serves nothing gets 404.
     */
    @Volatile private var response: MockResponse = MockResponse().setResponseCode(404)

    @Before
    fun setUp() {
        // Reading the field on each request lets a test swap the reply while polling is running.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = response
        }
        // Port 0 lets the OS pick a free port; the loopback address is the host the failure record
        // is expected to carry.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The raw 32-byte Ed25519 public key is the tail of its X.509 encoding.
        val publicKey = keys.public.encoded.takeLast(32).toByteArray()
        source = HttpManifestSource.createForTesting(scope, OkHttpManifestFetcher(), listOf(ManifestSignatureKey("test", publicKey)))
        // The first argument installs no interceptor; the second records every diagnostic code
        // with its context.
        source.setManifestInterceptor(null) { code, _, context -> diagnostics.add(code to context) }
        source.setManifestUrl("http://127.0.0.1:${server.port}/manifest.json")
    }

    @After
    fun tearDown() {
        scope.cancel()
        server.shutdown()
    }

    private fun b64u(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /** Detached JWS `B64U(hdr)..B64U(sig)` over ASCII(B64U(hdr)) + "." + body. */
    private fun sign(body: String, kid: String = "test", key: java.security.PrivateKey = keys.private): String {
        // With b64 false the body is signed as raw bytes, not base64url; listing b64 in crit means
        // a verifier that does not understand it must reject.
        val header = b64u("""{"alg":"EdDSA","b64":false,"crit":["b64"],"kid":"$kid"}""".toByteArray())
        val signature = Signature.getInstance("Ed25519").run {
            initSign(key)
            update("$header.".toByteArray(Charsets.US_ASCII) + body.toByteArray())
            sign()
        }
        // The payload part is empty because the body travels separately, hence the two dots.
        return "$header..${b64u(signature)}"
    }

    /**
     * By default the header holds a valid signature over body; null leaves the header out, and any
     * other value can pair a body with a foreign signature.
     */
    private fun serve(body: String, signature: String? = sign(body), code: Int = 200) {
        response = MockResponse().setResponseCode(code).setBody(body)
            .apply { if (signature != null) setHeader("X-Manifest-Signature", signature) }
    }

    /**
     * The polling fragment goes just before "breaks", so it must end with a comma.
     */
    private fun manifest(breakId: String, polling: String = "") =
        """{"version":"1.0","timebase":"mediatime",$polling"breaks":[{"id":"$breakId","start":10,"duration":15,""" +
            """"variants":[{"format":"single","assets":[{"id":"a1","type":"static","uri":"https://ads.test/a1.mp4","duration":15}]}]}]}"""

    /**
     * fail() throws an AssertionError, not an IOException, so it escapes the catch; the empty
     * string after it only satisfies the return type.
     */
    private fun fetchFails(): String = runBlocking {
        try {
            source.fetchManifest()
            fail("fetch should fail")
            ""
        } catch (e: IOException) {
            e.message.orEmpty()
        }
    }

    @Test
    fun signedManifestIsFetchedAndParsed() = runBlocking {
        serve(manifest("mid-1"))
        val parsed = source.fetchManifest()
        assertEquals("1.0", parsed.version)
        assertEquals(Timebase.MEDIATIME, parsed.timebase)
        assertEquals(listOf("mid-1"), parsed.breaks.map { it.id })
        assertEquals(listOf("a1"), parsed.breaks[0].variants.flatMap { v -> v.assets.map { it.id } })
        assertTrue(diagnostics.isEmpty())
    }

    @Test
    fun missingOrBadSignatureIsRefused() {
        val body = manifest("mid-1")
        // No header, a signature over a different body, and a valid signature under a kid that is
        // not registered.
        val cases = listOf(
            null to "missing-header",
            sign(manifest("other")) to "signature-mismatch",
            sign(body, kid = "other") to "unknown-kid",
        )
        for ((signature, reason) in cases) {
            serve(body, signature)
            assertEquals("Manifest signature verification failed: $reason", fetchFails())
            // poll() removes the entry, so each loop pass reads the diagnostic from its own fetch.
            val (code, context) = diagnostics.poll()
            assertEquals("DA-MANIFEST-SIGNATURE-INVALID", code)
            assertEquals(reason, context["reason"])
        }
    }

    @Test
    fun non2xxStatusAndEmptyBodyFail() {
        serve("unavailable", code = 503)
        // "Server Error" is the reason phrase MockResponse writes for a 5xx code.
        assertEquals("Failed to fetch manifest: 503 Server Error", fetchFails())
        val failure = source.takeLastFailure()!!
        assertEquals("http", failure.outcome)
        assertEquals(503, failure.status)
        assertEquals("127.0.0.1", failure.host)

        // The empty body is still signed, so this failure comes from the empty-body check and not
        // from the signature check.
        serve("")
        assertEquals("Failed to fetch manifest: empty body", fetchFails())
    }

    @Test
    fun pollingCancelledInTheManifestInterceptorReportsNothing() = runBlocking {
        // 0.05 s intervals keep the poll loop fast.
        serve(manifest("mid-1", """"polling":{"idle":0.05,"active":0.05},"""))
        source.fetchManifest()
        val entered = CompletableDeferred<Unit>()
        // This interceptor signals that it was entered and then suspends until cancelled, so
        // reset() lands while a poll is parked inside it.
        source.setManifestInterceptor({ _, _ -> entered.complete(Unit); awaitCancellation() }) { code, _, context -> diagnostics.add(code to context) }
        val updates = LinkedBlockingQueue<BreakManifest>()
        source.startPolling({ updates.add(it) }, {})
        entered.await()
        source.reset()
        // Waiting for every child of the scope to finish makes the two checks below see the final
        // state.
        scope.coroutineContext.job.children.toList().joinAll()
        assertTrue(diagnostics.isEmpty())
        assertTrue(updates.isEmpty())
    }

    @Test
    fun pollingPicksUpAnUpdatedManifest() = runBlocking {
        serve(manifest("mid-1", """"polling":{"idle":0.05,"active":0.05},"""))
        assertEquals(listOf("mid-1"), source.fetchManifest().breaks.map { it.id })
        val updates = LinkedBlockingQueue<BreakManifest>()
        source.startPolling({ updates.add(it) }, {})
        // Polls made before the swap may still deliver mid-1, so the loop drains updates until
        // mid-2 arrives; a 5 s timeout yields null and the !! fails the test.
        serve(manifest("mid-2", """"polling":{"idle":0.05,"active":0.05},"""))
        var seen: List<String>
        do {
            seen = updates.poll(5, TimeUnit.SECONDS)!!.breaks.map { it.id }
        } while (seen != listOf("mid-2"))
        // The interval is the 0.05 s set by the served manifest's polling block.
        assertEquals(0.05, source.currentPollingIntervalSeconds)
    }
}
