/*
 * Checks manifest parsing, event and slate resolution, and detached signature checking, all
 * through the top-level functions and ManifestService. Each test builds JSON with the `json`
 * helper and feeds it to `parseManifest`. Structural faults throw IllegalArgumentException. Event
 * and slate problems go to two optional callbacks and the rest of the manifest still parses. The
 * signature tests sign raw body bytes with TestSigner and expect `verifyManifestSignature` to
 * return Valid with the key id, or Invalid with a short reason string.
 */
package com.zalsalin.optiview.ads.core

import com.zalsalin.optiview.ads.core.config.embeddedManifestKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant

class ManifestTest {
    /**
     * A wallclock manifest that exercises most optional fields: a break with two variants (one
     * with an unknown format), a valid event, an event with a bad start time, and a slate with a
     * nine-second image asset.
     */
    private val manifestJson = """
        {"version": "1.11.0", "timebase": "wallclock", "channelId": "news", "adStartDelay": 4,
         "polling": {"idle": 30, "active": 5},
         "delivery": [{"mode": "ssai", "targeting": {"deviceType": "tv"}}, {"mode": "sgai"}],
         "vendorConfiguration": [{"type": "gam", "networkCode": "21", "customAssetKey": "live"}],
         "breaks": [
           {"id": "b1", "start": "2030-01-01T00:10:00Z", "duration": 30, "resumeOffset": 30,
            "controls": {"skipOffset": 5},
            "variants": [
              {"format": "lshape_ad", "anchor": "bottom_right", "targeting": {"os": "android", "osVersion": {"min": "12"}},
               "assets": [{"id": "a1", "type": "static", "uri": "https://ads.example/a1.mp4", "mimeType": "video/mp4", "duration": 15,
                           "assetParameters": {"k": "v", "n": 1}, "interaction": {"clickThrough": "https://brand.example"}}]},
              {"format": "hologram", "assets": []}
            ]}
         ],
         "events": [
           {"id": "e1", "start": "2030-01-01T00:00:00Z", "end": "2030-01-01T01:00:00+00:00", "adStartDelay": 0,
            "delivery": [{"mode": "sgai"}]},
           {"id": "e2", "start": "2030-01-01T02:00", "end": "2030-01-01T03:00:00Z"}
         ],
         "slate": {"minDuration": 3, "assets": [{"id": "s1", "type": "static", "mediaType": "image", "uri": "https://ads.example/slate.png", "duration": 9}]}}
    """.trimIndent()

    /**
     * Converts an ISO-8601 instant to epoch milliseconds, the unit `resolveEventManifest` and
     * `nextEventBoundaryMs` take and return.
     */
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test
    fun manifestParsesWithEventsSlateAndSlateFill() {
        val eventIssues = mutableListOf<ChannelEventIssue>()
        // Event issues are collected for checking, but the slate callback throws, so any slate
        // issue in the fixture fails the test.
        val m = ManifestService().parseManifest(json(manifestJson), eventIssues::add) { throw AssertionError(it) }

        assertEquals(Timebase.WALLCLOCK, m.timebase)
        assertEquals(Polling(idle = 30.0, active = 5.0), m.polling)
        assertEquals(listOf("ssai", "sgai"), m.delivery?.map { it.mode })
        val brk = m.breaks.single()
        assertEquals(Controls(skipOffset = 5.0), brk.controls)
        // The unknown format "hologram" falls back to SINGLE, while `rawFormat` keeps the text as
        // written, as the next line checks.
        assertEquals(listOf(BreakFormat.LSHAPE_AD, BreakFormat.SINGLE), brk.variants.map { it.format })
        assertEquals("hologram", brk.variants[1].rawFormat)
        val asset = brk.variants[0].assets.single()
        // The numeric parameter "n" is expected to be dropped, so only string-valued asset
        // parameters survive.
        assertEquals(mapOf("k" to "v"), asset.assetParameters)
        assertEquals("https://brand.example", asset.interaction?.clickThrough)
        assertEquals(OsVersionRange(min = "12"), brk.variants[0].targeting?.osVersion)
        assertEquals("21", m.vendorConfiguration.single().values["networkCode"])

        // e2's start "2030-01-01T02:00" has neither seconds nor a zone, so it is reported as
        // "e2:invalid-time". e1's end with a "+00:00" offset is accepted.
        assertEquals(listOf("e2:invalid-time"), eventIssues.map { it.key })
        // At 00:30 the clock falls inside e1, so e1's adStartDelay of 0 and its delivery list
        // override the top-level values of 4 and ssai/sgai.
        val inside = resolveEventManifest(m, ms("2030-01-01T00:30:00Z"))
        assertEquals("e1", inside.eventId)
        assertEquals(0.0, inside.manifest.adStartDelay)
        assertEquals(listOf("sgai"), inside.manifest.delivery?.map { it.mode })
        val outside = resolveEventManifest(m, ms("2030-01-01T05:00:00Z"))
        assertNull(outside.eventId)
        assertEquals(4.0, outside.manifest.adStartDelay)
        // From 00:30 inside e1, the next boundary is e1's own end at 01:00.
        assertEquals(ms("2030-01-01T01:00:00Z"), nextEventBoundaryMs(m, ms("2030-01-01T00:30:00Z")))

        val slate = m.slate!!
        assertEquals(3.0, slate.minDurationSec, 0.0)
        assertEquals("s1", slate.asset.id)
        // When breakElapsedSec is given it decides the fill: 30 − 20.123 = 9.877 seconds, rather
        // than 30 − 12 = 18 from the ads-played figure.
        assertEquals(SlateFillDecision.Fill(9.877), resolveSlateFill(slate, 30.0, 12.0, null, true, breakElapsedSec = 20.123))
        // 30 − 28 leaves 2 seconds, below the slate's minDuration of 3, so it is skipped and the
        // 2.0 is reported.
        assertEquals(
            SlateFillDecision.Skip(SlateSkipReason.BELOW_MIN_DURATION, 2.0),
            resolveSlateFill(slate, 30.0, 28.0, null, true),
        )
        // 30 − 20 leaves 10 seconds, which is enough, but rendersSlate is false, so the skip
        // reason is NOT_RENDERED.
        assertEquals(SlateFillDecision.Skip(SlateSkipReason.NOT_RENDERED, 10.0), resolveSlateFill(slate, 30.0, 20.0, null, false))
    }

    @Test
    fun structuralErrorsThrowWithTheirMessages() {
        // Parses without callbacks and returns only the exception message, so each assertion pins
        // the exact text.
        fun error(manifest: String) =
            assertThrows(IllegalArgumentException::class.java) { ManifestService().parseManifest(json(manifest)) }.message
        assertEquals("Invalid manifest: expected object", error("[]"))
        assertEquals("Invalid manifest: missing version", error("""{"timebase":"pts","breaks":[]}"""))
        // A version counts as supported by its major part: "1" passes elsewhere in these tests,
        // "2.0" is rejected.
        assertEquals(
            "Unsupported manifest version: 2.0. Supported major version: 1",
            error("""{"version":"2.0","timebase":"pts","breaks":[]}"""),
        )
        // Timebase matching is case-sensitive: "PTS" fails where "pts" parses.
        assertEquals("Invalid manifest: invalid or missing timebase", error("""{"version":"1","timebase":"PTS","breaks":[]}"""))
        assertEquals("Invalid manifest: breaks must be an array", error("""{"version":"1","timebase":"pts","breaks":{}}"""))
        assertEquals(
            "Invalid manifest: delivery must be a non-empty array",
            error("""{"version":"1","timebase":"pts","breaks":[],"delivery":[]}"""),
        )
        assertEquals(
            "Invalid manifest: each delivery rule must have a string mode",
            error("""{"version":"1","timebase":"pts","breaks":[],"delivery":[{"mode":1}]}"""),
        )
        assertEquals(
            "Invalid manifest: vendorConfiguration must be an array",
            error("""{"version":"1","timebase":"pts","breaks":[],"vendorConfiguration":{}}"""),
        )
        assertEquals(
            "Invalid manifest: adStartDelay must be a number >= 0",
            error("""{"version":"1","timebase":"pts","breaks":[],"adStartDelay":-1}"""),
        )
        assertEquals(
            "Invalid manifest: event trigger delay must be a number >= 0",
            error("""{"version":"1","timebase":"pts","breaks":[{"id":"x","start":{"type":"event","event":"start","delay":"5"}}]}"""),
        )
    }

    @Test
    fun eventAndSlateProblemsGoToCallbacksWithoutFailingTheManifest() {
        val eventKeys = mutableListOf<String>()
        val slateIssues = mutableListOf<SlateIssue>()
        // Event issues are reduced to their keys; slate issues are kept whole so that their reason
        // and context can be checked.
        fun parse(body: String) = ManifestService().parseManifest(json(body), { eventKeys += it.key }, { slateIssues += it })

        // This pts manifest yields both null events and a null slate. Its empty events array still
        // adds "non-wallclock", and the string slate adds NOT_OBJECT, which are the first entries
        // asserted below.
        val pts = parse("""{"version":"1","timebase":"pts","breaks":[],"events":[],"slate":"none"}""")
        assertNull(pts.events)
        assertNull(pts.slate)
        val m = parse(
            """{"version":"1","timebase":"wallclock","breaks":[],"events":[
                 {"start":"2030-01-01T00:00:00Z","end":"2030-01-01T01:00:00Z"},
                 {"id":"r","start":"2030-01-01T01:00:00Z","end":"2030-01-01T01:00:00Z"},
                 {"id":"d","start":"2030-01-01T00:00:00Z","end":"2030-01-01T01:00:00Z","adStartDelay":"5"},
                 {"id":"ok","start":"2030-01-01T00:00:00Z","end":"2030-01-01T01:00:00Z"}],
               "slate":{"minDuration":2,"assets":[{"id":"s","type":"vast","uri":"https://ads.example/v.xml"}]}}""",
        )
        // Keys name the event by id, or by its array index when the id is missing
        // ("0:missing-id"). Equal start and end count as an invalid range, and a string
        // adStartDelay is rejected. Only "ok" survives.
        assertEquals(listOf("non-wallclock", "0:missing-id", "r:invalid-range", "d:invalid-ad-start-delay"), eventKeys)
        assertEquals(listOf("ok"), m.events?.map { it.id })
        assertEquals(listOf(SlateIssueReason.NOT_OBJECT, SlateIssueReason.INVALID_ASSET), slateIssues.map { it.reason })
        assertEquals(mapOf("reason" to "invalid-asset", "assetId" to "s"), slateIssues[1].context)
        // `resolveSlate` can be called directly on a map. A negative minDuration is reported
        // before the empty asset list.
        assertEquals(SlateIssueReason.INVALID_MIN_DURATION, resolveSlate(mapOf("minDuration" to -1, "assets" to emptyList<Any>())).issue?.reason)
        assertEquals(SlateIssueReason.NO_ASSETS, resolveSlate(mapOf("assets" to emptyList<Any>())).issue?.reason)
    }

    @Test
    fun detachedSignatureIsCheckedAgainstTrustedKeysOnly() {
        val signer = TestSigner("k1")
        val body = """{"version":"1","timebase":"pts","breaks":[]}""".toByteArray()
        // The header is a detached JWS signed with TestSigner's own key, so verification succeeds
        // and reports kid "k1".
        assertEquals(ManifestSignatureResult.Valid("k1"), verifyManifestSignature(signer.sign(body), body, listOf(signer.key)))
        // The embedded keys are the production trust roots; a test key is none of them.
        assertEquals(3, embeddedManifestKeys().size)
        // Every embedded trust root is 32 bytes, the size of an Ed25519 public key, matching the
        // EdDSA algorithm the headers declare.
        assertTrue(embeddedManifestKeys().all { it.publicKey.size == 32 })
        assertEquals(
            ManifestSignatureResult.Invalid("unknown-kid"),
            verifyManifestSignature(signer.sign(body), body, embeddedManifestKeys()),
        )
    }

    @Test
    fun signatureRejectionsNameTheirReason() {
        val signer = TestSigner("k1")
        val body = "{}".toByteArray()
        val keys = listOf(signer.key)
        // Casts to Invalid, so any unexpected Valid result fails the test with a
        // ClassCastException.
        fun reason(header: String?, payload: ByteArray = body) =
            (verifyManifestSignature(header, payload, keys) as ManifestSignatureResult.Invalid).reason
        // Signs the fixed body under caller-chosen protected-header text, so that each header rule
        // can be broken one at a time.
        fun signed(header: String) = signer.sign(body, header)

        assertEquals("missing-header", reason("  "))
        // A detached JWS has an empty middle segment. Putting content there makes it malformed,
        // and so does a trailing "=" pad on the base64url signature.
        assertEquals("malformed-jws", reason(signer.sign(body).replace("..", ".x.")))
        assertEquals("malformed-jws", reason(signer.sign(body) + "="))
        // Trailing text after the header JSON, and a trailing comma, both make the protected
        // header invalid rather than being ignored.
        assertEquals("invalid-protected-header", reason(signed("""{"alg":"EdDSA","b64":false,"crit":["b64"],"kid":"k1"} x""")))
        assertEquals("invalid-protected-header", reason(signed("""{"alg":"EdDSA","b64":false,"crit":["b64"],"kid":"k1",}""")))
        assertEquals("unsupported-alg", reason(signed("""{"alg":"ES256","b64":false,"crit":["b64"],"kid":"k1"}""")))
        // Omitting "b64" (the unencoded-payload flag listed in crit) gives invalid-b64. An unknown
        // entry in crit gives unknown-critical, and a missing kid makes the header invalid.
        assertEquals("invalid-b64", reason(signed("""{"alg":"EdDSA","crit":["b64"],"kid":"k1"}""")))
        assertEquals("unknown-critical", reason(signed("""{"alg":"EdDSA","b64":false,"crit":["b64","exp"],"kid":"k1"}""")))
        assertEquals("invalid-protected-header", reason(signed("""{"alg":"EdDSA","b64":false,"crit":["b64"]}""")))
        // The payload is compared byte for byte: "{ }" differs from the signed "{}" even though
        // both are the same JSON.
        assertEquals("signature-mismatch", reason(signer.sign(body), "{ }".toByteArray()))
        // Escaped header text decodes to the same values.
        assertEquals(
            ManifestSignatureResult.Valid("k1"),
            verifyManifestSignature(signed("""{"alg":"Ed\u0044SA","b64":false,"crit":["b\u00364"],"kid":"k\u0031"}"""), body, keys),
        )
    }
}
