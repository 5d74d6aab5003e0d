/*
 * Covers variant selection, targeting, asset media classification and the ad break sequencer. The
 * helpers build assets whose URI is derived from the id, and variants that keep the raw format
 * text next to the parsed BreakFormat. The sequencer tests feed AdBreakOutcome values one at a
 * time and check both the emitted steps and the next AdBreakAction, so the order of calls is part
 * of what they verify. An optional successor lookup and an optional slate-fill lambda decide
 * chaining and slate fallback.
 */
package com.zalsalin.optiview.ads.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The URI is built from the id, so each asset is distinct without spelling out URLs.
 */
private fun asset(id: String, mimeType: String? = null, mediaType: String? = null) =
    Asset(id, "static", "https://ads.example/$id", mediaType = mediaType, mimeType = mimeType)

/**
 * `rawFormat` keeps the text even when `BreakFormat.from` falls back, so unknown formats can still
 * be reported.
 */
private fun variant(format: String, vararg ids: String, targeting: Targeting? = null, anchor: String? = null) =
    BreakVariant(BreakFormat.from(format), ids.map { asset(it) }, targeting = targeting, rawFormat = format, anchor = anchor)

class SelectionSequencingTest {
    @Test
    fun variantSelectionHonoursTargetingFormatsAndPictureInPicture() {
        val brk = Break(
            "b", 10.0, 30.0,
            variants = listOf(
                variant("overlay", "o1", targeting = Targeting(deviceType = "tv")),
                variant("hologram", "h1"),
                variant("double", "d1"),
                variant("single", "s1"),
            ),
        )
        // A mobile device in picture-in-picture. The overlay is targeted at tv, hologram is
        // unknown, and double is device-qualified but not playable in PiP, so single is selected.
        val pip = VariantSelectionInputs(deviceType = "mobile", playableFormats = playableFormatsFor(pictureInPicture = true))
        val selection = selectVariantDetailed(brk, pip)
        assertEquals("single", selection.selected?.rawFormat)
        assertEquals("double", selection.deviceQualified?.rawFormat)
        assertEquals(listOf("hologram"), selection.skippedUnknownFormats)
        assertEquals(BreakFormat.SINGLE, selectDeclaredFormat(brk, pip))
        // On tv the first variant, the overlay, qualifies and wins.
        assertEquals("overlay", selectVariantDetailed(brk, VariantSelectionInputs(deviceType = "tv")).selected?.rawFormat)

        assertEquals(BreakFormat.SINGLE, effectiveBreakFormat(BreakFormat.DOUBLE, pictureInPicture = true))
        assertEquals(BreakFormat.DOUBLE, effectiveBreakFormat(BreakFormat.DOUBLE, pictureInPicture = false))
        assertTrue(pipSuppressesBackdrop(BreakFormat.LSHAPE_CONTENT, pictureInPicture = true))
        // A recognised anchor is returned without a raw value. An unrecognised one falls back to
        // TOP_LEFT and carries the raw text, and non-L-shape formats give null.
        assertEquals(LshapeAnchorResolution(LshapeAnchor.BOTTOM_RIGHT), resolveLshapeAnchor(variant("lshape_ad", anchor = "bottom_right")))
        assertEquals(LshapeAnchorResolution(LshapeAnchor.TOP_LEFT, "middle"), resolveLshapeAnchor(variant("lshape_content", anchor = "middle")))
        assertNull(resolveLshapeAnchor(variant("single", anchor = "top_right")))
        // Overlay is refused with SSAI and refused for format under client insertion, while
        // lshape_ad is admitted.
        assertEquals(VastAdmission(false, "DA-VAST-SSAI-UNSUPPORTED"), resolveVastAdmission(BreakFormat.OVERLAY, ssai = true))
        assertEquals(VastAdmission(false, "DA-VAST-UNSUPPORTED-FORMAT"), resolveVastAdmission(BreakFormat.OVERLAY, ssai = false))
        assertTrue(resolveVastAdmission(BreakFormat.LSHAPE_AD, ssai = false).admitted)
    }

    @Test
    fun targetingRulesReportUnknownAndInvalidMembers() {
        val android14 = DeviceProfile("mobile", "android", "android", "14.2")
        fun match(t: Targeting, p: DeviceProfile = android14) = matchTargeting(t, p)

        // The max bound is inclusive and "14.2.0" equals the device's "14.2".
        assertEquals(TargetingMatch(true), match(Targeting(deviceType = "mobile", os = "android", osVersion = OsVersionRange(min = "14", max = "14.2.0"))))
        assertFalse(match(Targeting(os = "android", osVersion = OsVersionRange(min = "14.3"))).matches)
        // Versions compare by numeric component, so "10" is above "9" rather than below it as
        // text.
        assertTrue("10 is above 9", match(Targeting(os = "android", osVersion = OsVersionRange(min = "9")), android14.copy(osVersion = "10")).matches)
        assertEquals(
            TargetingMatch(false, listOf(TargetingIssue("DA-TARGETING-FIELD-UNKNOWN", "screen"))),
            match(Targeting(unknownFields = listOf("screen"))),
        )
        assertEquals(
            TargetingMatch(false, listOf(TargetingIssue("DA-TARGETING-VALUE-UNKNOWN", "deviceType", "fridge"))),
            match(Targeting(deviceType = "fridge")),
        )
        val invalid = TargetingMatch(false, listOf(TargetingIssue("DA-TARGETING-INVALID", "osVersion")))
        // An osVersion without os is invalid, as are a non-numeric component and a range with
        // neither bound.
        assertEquals(invalid, match(Targeting(osVersion = OsVersionRange(min = "14"))))
        assertEquals(invalid, match(Targeting(os = "android", osVersion = OsVersionRange(min = "14.a"))))
        assertEquals(invalid, match(Targeting(os = "android", osVersion = OsVersionRange())))
        // Unknown fields inside osVersion are reported with the dotted path "osVersion.build".
        assertEquals(
            listOf(TargetingIssue("DA-TARGETING-FIELD-UNKNOWN", "osVersion.build")),
            match(Targeting(os = "android", osVersion = OsVersionRange(min = "1", unknownFields = listOf("build")))).issues,
        )

        val uris = listOf(
            AssetUri("https://ads.example/tv.m3u8", Targeting(deviceType = "tv")),
            AssetUri("https://ads.example/any.mp4"),
        )
        // The first URI whose targeting matches wins; an untargeted entry is the fallback, and an
        // explicit uri takes precedence over the list.
        assertEquals("https://ads.example/tv.m3u8", resolveTargetedUri(null, uris, DeviceProfile("tv")))
        assertEquals("https://ads.example/any.mp4", resolveTargetedUri(null, uris, android14))
        assertEquals("https://ads.example/plain.mp4", resolveTargetedUri("https://ads.example/plain.mp4", uris, android14))

        // Rule 0 fails on the unknown platform "ps5" and records an issue. Rule 1 has no
        // targeting, so it is picked at index 1, and its unknown mode "xyz" is expected to resolve
        // to SGAI.
        val decision = resolveDeliveryMode(listOf(DeliveryRule("ssai", Targeting(platform = "ps5")), DeliveryRule("xyz")), android14)
        assertEquals(DeliveryModeDecision(DeliveryMode.SGAI, 1, "xyz", listOf(TargetingIssue("DA-TARGETING-VALUE-UNKNOWN", "platform", "ps5"))), decision)
    }

    @Test
    fun assetMediaIsClassifiedFromMimeTypeThenMediaType() {
        // The MIME type is lowercased and its parameters are dropped before classification, and
        // the source records that it came from the MIME type.
        assertEquals(
            AssetMedia(AssetMediaKind.VIDEO, AssetMediaFormat.HLS, "application/vnd.apple.mpegurl", AssetMediaSource.MIME_TYPE, null),
            resolveAssetMedia("static", "video", "Application/VND.Apple.MpegURL; codecs=x"),
        )
        assertEquals(AssetMediaIssue.MEDIA_TYPE_MISMATCH, resolveAssetMedia("static", "video", "image/png").issue)
        // "image/jpg" is accepted as a still image, and "image/avif" is flagged as unsupported.
        assertEquals(AssetMediaFormat.STILL, resolveAssetMedia("static", null, "image/jpg").format)
        assertEquals(AssetMediaIssue.IMAGE_TYPE_UNSUPPORTED, resolveAssetMedia("static", "image", "image/avif").issue)
        assertNull(resolveAssetMedia("vast", null, "text/xml").issue)
        // A vast asset expects an XML MIME type, so "video/mp4" is reported as unknown.
        assertEquals(AssetMediaIssue.MIME_TYPE_UNKNOWN, resolveAssetMedia("vast", "video", "video/mp4").issue)

        val manifest = BreakManifest(
            "1", Timebase.PTS,
            listOf(Break("b", 1.0, 10.0, variants = listOf(BreakVariant(BreakFormat.SINGLE, listOf(asset("a", "image/png", "video"), asset("ok", "video/mp4")))))),
        )
        // Only asset "a" is reported, because its PNG MIME type contradicts mediaType "video";
        // "ok" produces nothing.
        val report = collectAssetMediaIssues(manifest).single()
        assertEquals("DA-ASSET-MEDIA-TYPE-MISMATCH", report.code)
        assertEquals(
            mapOf("code" to report.code, "assetId" to "a", "mimeType" to "image/png", "mediaType" to "video", "kind" to "image"),
            report.context,
        )
    }

    @Test
    fun sequencerPlaysAssetsPreparesTheSuccessorAndChainsIntoIt() {
        val b1 = buildSeqBreak(Break("b1", 10.0, 30.0, variants = listOf(variant("single", "a1", "a2"))))
        val b2 = buildSeqBreak(Break("b2", 40.0, 10.0, variants = listOf(variant("double", "c1"))))
        // The successor lookup chains b1 into b2 and ends after b2.
        val seq = AdBreakSequencer(EffectiveInsertionMode.OVERLAY) { if (it == "b1") b2 else null }
        fun steps(t: AdBreakTransition) = t.steps.map { "${it.type}:${it.assetId ?: it.breakId}" }

        val begin = seq.beginBreak(b1)
        assertEquals(listOf("adbreakbegin:b1"), steps(begin))
        // PlayAsset carries the asset id, its index and the total asset count.
        assertEquals(AdBreakAction.PlayAsset("a1", 0, 2), begin.action)
        assertEquals(AdBreakAction.Await, seq.onOutcome(AdBreakOutcome.ASSET_STARTED).action)
        assertEquals(AdBreakAction.PlayAsset("a2", 1, 2), seq.onOutcome(AdBreakOutcome.ASSET_ENDED).action)
        val last = seq.onOutcome(AdBreakOutcome.ASSET_STARTED)
        // Once the last asset of b1 starts, the sequencer asks to prepare b2's first asset ahead
        // of time.
        assertEquals(AdBreakAction.PrepareSuccessor("b2", "c1"), last.action)
        val chained = seq.onOutcome(AdBreakOutcome.ASSET_ERRORED)
        // An error on the last asset still closes it with adend, ends b1 and begins b2 within a
        // single transition.
        assertEquals(listOf("aderror:a2", "adend:a2", "adbreakend:b1", "adbreakbegin:b2"), steps(chained))
        assertEquals(AdBreakAction.PlayAsset("c1", 0, 1), chained.action)
        seq.onOutcome(AdBreakOutcome.ASSET_STARTED)
        val end = seq.onOutcome(AdBreakOutcome.BREAK_ELAPSED)
        assertEquals(listOf("adend:c1", "adbreakend:b2"), steps(end))
        assertEquals(AdBreakAction.EndBreak, end.action)
    }

    @Test
    fun emptyBreaksFallBackToTheSlateOrErrorClose() {
        val slate = Slate(5.0, asset("slate", "image/png"))
        var adsPlayed = 0.0
        // The slate lambda reads `adsPlayed` at call time, so changing it below changes later
        // decisions. Breaks named "short" get 6 s and all others 30 s.
        val seq = AdBreakSequencer(EffectiveInsertionMode.OVERLAY, { null }) { sb, _ ->
            resolveSlateFill(slate, if (sb.id == "short") 6.0 else 30.0, adsPlayed, null, rendersSlate = true)
        }
        val empty = buildSeqBreak(Break("e", 1.0, 30.0, variants = listOf(variant("single"))))
        assertEquals(NoPlayableAssetReason.NO_ASSETS, breakPlanEmptyReason(empty, EffectiveInsertionMode.OVERLAY))
        val slateOnly = seq.beginBreak(empty)
        // A variant without assets emits adbreakbegin then aderror, and falls back to a full 30 s
        // slate because 30 − 0 clears the 5 s minimum.
        assertEquals(listOf("adbreakbegin", "aderror"), slateOnly.steps.map { it.type })
        assertEquals(AdBreakAction.PlaySlate(30.0, SlateStartReason.NO_AD), slateOnly.action)
        assertEquals(NoPlayableAssetReason.NO_ASSETS, slateOnly.noPlayableAsset.single().reason)
        // While the slate plays, an ASSET_ENDED is ignored; only SLATE_ELAPSED ends the break.
        assertEquals(AdBreakAction.Await, seq.onOutcome(AdBreakOutcome.ASSET_ENDED).action)
        assertEquals(AdBreakAction.EndBreak, seq.onOutcome(AdBreakOutcome.SLATE_ELAPSED).action)

        adsPlayed = 4.0
        seq.beginBreak(buildSeqBreak(Break("short", 1.0, 6.0, variants = listOf(variant("single", "a")))))
        seq.onOutcome(AdBreakOutcome.ASSET_STARTED)
        val ended = seq.onOutcome(AdBreakOutcome.ASSET_ENDED)
        assertEquals(AdBreakAction.EndBreak, ended.action)
        // After the ad, 6 − 4 leaves 2 s, below the 5 s minimum, so the break ends and a notice
        // records the skipped slate.
        assertEquals(listOf(SlateNotStartedNotice("short", SlateSkipReason.BELOW_MIN_DURATION, 2.0)), ended.slateNotStarted)

        // Without a slate lambda, a break with no variants emits only aderror, with no
        // adbreakbegin.
        val noVariant = AdBreakSequencer(EffectiveInsertionMode.OVERLAY).beginBreak(buildSeqBreak(Break("n", 1.0, 5.0)))
        assertEquals(listOf("aderror"), noVariant.steps.map { it.type })
        assertEquals(NoPlayableAssetReason.NO_VARIANT, noVariant.noPlayableAsset.single().reason)

        val lshape = buildSeqBreak(Break("l", 1.0, 5.0, variants = listOf(variant("lshape_content"))), EffectiveInsertionMode.SHARED_ELEMENT)
        // lshape_content plans are empty only in SHARED_ELEMENT mode, and a slate that fills the
        // break means there is no empty reason at all.
        assertEquals(NoPlayableAssetReason.LSHAPE_CONTENT_SKIPPED, breakPlanEmptyReason(lshape, EffectiveInsertionMode.SHARED_ELEMENT))
        assertNull(breakPlanEmptyReason(lshape, EffectiveInsertionMode.OVERLAY))
        assertNull(breakPlanEmptyReason(empty, EffectiveInsertionMode.OVERLAY, slateFillsBreak = true))
    }
}
