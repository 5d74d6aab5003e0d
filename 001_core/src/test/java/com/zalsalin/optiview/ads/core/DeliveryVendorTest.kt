/*
 * Exercises the pure decision and URL-building functions for delivery mode, channel switches,
 * preload and insertion modes, external playback, GAM and external vendor configuration, SSB and
 * stitcher URLs, and asset parameter macros. Each test passes literal inputs and compares whole
 * results, so no player, clock or shared state is involved. The gam and manifest helpers build a
 * wallclock manifest for channel news with one GAM vendor whose network code is 21, and tests vary
 * one field at a time from there.
 */
package com.zalsalin.optiview.ads.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliveryVendorTest {
    /**
     * Every GAM vendor here has type gam and networkCode 21; extra pairs follow them in the map.
     */
    private fun gam(vararg extra: Pair<String, Any?>) =
        VendorConfiguration("gam", mapOf("type" to "gam", "networkCode" to "21", *extra))

    private fun manifest(
        channelId: String? = "news",
        timebase: Timebase = Timebase.WALLCLOCK,
        vendors: List<VendorConfiguration> = listOf(gam("customAssetKey" to "live")),
        delivery: List<DeliveryRule>? = null,
        breaks: List<Break> = emptyList(),
    ) = BreakManifest("1", timebase, breaks, channelId = channelId, vendorConfiguration = vendors, delivery = delivery)

    @Test
    fun deliveryModeComesFromRulesUnlessConfiguredAndChannelSwitchesAreDetected() {
        // Rules are tried in order: ssai for tv devices, then an untargeted sgai fallback.
        val m = manifest(delivery = listOf(DeliveryRule("ssai", Targeting(deviceType = "tv")), DeliveryRule("sgai")))
        val tv = decideDeliveryMode(m, DeviceType.TV, null, DeliveryModeSource.MANIFEST)
        assertEquals(DeliveryModeChoice(DeliveryMode.SSAI, DeliveryMode.SSAI, 0, null, emptyList(), DeliveryModeSource.MANIFEST), tv)
        // A configured mode wins: mode is SGAI and source becomes CONFIG although CHANNEL_SWITCH
        // was passed, while manifestMode still records the rule's SSAI.
        val forced = decideDeliveryMode(m, DeviceProfile("tv"), DeliveryMode.SGAI, DeliveryModeSource.CHANNEL_SWITCH)
        assertEquals(DeliveryMode.SSAI, forced.manifestMode)
        assertEquals(DeliveryMode.SGAI, forced.mode)
        assertEquals(DeliveryModeSource.CONFIG, forced.source)
        // A mobile device misses the tv rule and falls through to sgai.
        assertEquals(DeliveryMode.SGAI, decideDeliveryMode(m, DeviceType.MOBILE, null, DeliveryModeSource.MANIFEST).mode)

        // Equal channel ids with nothing else changed give no switch.
        assertNull(detectChannelSwitch(m, m.copy(channelId = " news ".trim())))
        // A blank previous id counts as absent, so the switch is CHANNEL_ID_ADDED with a null old
        // id.
        assertEquals(ChannelSwitch(null, "news", AdChannelChangeReason.CHANNEL_ID_ADDED), detectChannelSwitch(manifest(channelId = " "), m))
        assertEquals(AdChannelChangeReason.CHANNEL_ID_CHANGED, detectChannelSwitch(m, manifest(channelId = "sport"))?.reason)
        // Only the GAM customAssetKey differs here, and that alone is reported as a vendor
        // configuration change.
        assertEquals(
            AdChannelChangeReason.VENDOR_CONFIGURATION_CHANGED,
            detectChannelSwitch(m, manifest(vendors = listOf(gam("customAssetKey" to "other"))))?.reason,
        )
        assertEquals(AdChannelChangeReason.TIMEBASE_CHANGED, detectChannelSwitch(m, manifest(timebase = Timebase.PTS))?.reason)

        // Only the start-event break survives the filter; the time-started t is dropped.
        val client = manifest(breaks = listOf(Break("t", 10.0, 5.0), Break("pre", EventTrigger("start"), 5.0)))
        assertEquals(listOf("pre"), filterSsaiClientBreaks(client).breaks.map { it.id })
    }

    @Test
    fun playbackModesAndExternalPlaybackGuard() {
        // An explicit none wins whatever the user agent or third argument.
        assertEquals(PreloadMode.NONE, resolvePreloadMode("none", "Tizen", true))
        assertEquals(PreloadMode.SINGLE_DECODER, resolvePreloadMode("auto", "Mozilla/5.0 (Web0S; Linux)", null))
        // auto with an empty user agent and false falls back to SINGLE_DECODER; among these cases
        // only the Chrome string gets PARALLEL.
        assertEquals(PreloadMode.SINGLE_DECODER, resolvePreloadMode("auto", "", false))
        assertEquals(PreloadMode.PARALLEL, resolvePreloadMode("auto", "Chrome", null))
        // For auto, the result depends on both user agent and capabilities: ADAPTIVE for iPhone
        // with the second capability true, SHARED_ELEMENT for iPod with neither, OVERLAY for
        // Android.
        assertEquals(InsertionMode.ADAPTIVE, resolveInsertionMode("auto", "iPhone OS 17", MediaSourceCapabilities(false, true)))
        assertEquals(InsertionMode.SHARED_ELEMENT, resolveInsertionMode("auto", "iPod", MediaSourceCapabilities(false, false)))
        assertEquals(InsertionMode.OVERLAY, resolveInsertionMode("auto", "Android", MediaSourceCapabilities(false, false)))

        // The guard threshold is 5.0 s: an active break blocks first and names itself; otherwise a
        // next break exactly 5.0 s away blocks as imminent, while at 5.1 s external playback is
        // allowed.
        val guard = { active: String?, next: String?, inSec: Double? -> decideExternalPlaybackGuard(ExternalPlaybackGuardInput(active, next, inSec, 5.0)) }
        assertEquals(ExternalPlaybackGuardDecision(false, ExternalPlaybackBlockReason.BREAK_ACTIVE, "a"), guard("a", "n", 1.0))
        assertEquals(ExternalPlaybackGuardDecision(false, ExternalPlaybackBlockReason.BREAK_IMMINENT, "n"), guard(null, "n", 5.0))
        assertEquals(ExternalPlaybackGuardDecision(true), guard(null, "n", 5.1))
        // During a break, SSB delivery still reports external playback allowed, while SGAI reports
        // false.
        assertTrue(resolveStatusExternalPlaybackAllowed(true, breakActive = true, deliveryMode = SessionDeliveryMode.SSB)!!)
        assertEquals(false, resolveStatusExternalPlaybackAllowed(true, breakActive = true, deliveryMode = SessionDeliveryMode.SGAI))
        // Breaks at or before 20.0 count as played by the SSB stream; c at 20.5 does not.
        assertEquals(listOf("a", "b"), selectBreaksPlayedBySsb(listOf("a" to 10.0, "b" to 20.0, "c" to 20.5), 20.0))
        // For a non-live stream the recorded 120.0 is clamped to the 90.0 duration.
        assertEquals(90.0, resolveSsbRestorePosition(live = false, recordedPosition = 120.0, duration = 90.0))
    }

    @Test
    fun gamConfigurationPodUrlAndPodAdSteps() {
        val ssai = listOf(mapOf("assetKey" to "ak", "ssb" to mapOf("uri" to "https://ssb.example/master.m3u8", "assetParameters" to mapOf("x" to "1"))))
        // The first GAM entry supplies the identity and, from its ssai list, the SSAI asset key;
        // the second GAM entry sets duplicateGam and the acme type is listed as unknown.
        val full = resolveGamVendorConfiguration(manifest(vendors = listOf(gam("customAssetKey" to "live", "ssai" to ssai), gam(), VendorConfiguration("acme", emptyMap()))))
        assertEquals(GamVendorConfigurationReason.OK, full.reason)
        assertEquals(GamSessionIdentity("21", "live"), full.identity)
        assertEquals(StitchedStreamVendor("gam", "21", "ak"), full.ssai)
        assertEquals(listOf("acme"), full.unknownTypes)
        assertTrue(full.duplicateGam)
        // A blank customAssetKey is reported missing, yet the top-level assetKey still yields an
        // SSAI vendor.
        val noKey = resolveGamVendorConfiguration(manifest(vendors = listOf(gam("customAssetKey" to "  ", "assetKey" to "ak"))))
        assertEquals(GamVendorConfigurationReason.MISSING_CUSTOM_ASSET_KEY, noKey.reason)
        assertEquals("ak", noKey.ssai?.assetKey)
        assertEquals(GamVendorConfigurationReason.ABSENT, resolveGamVendorConfiguration(manifest(vendors = emptyList())).reason)
        assertEquals("missing-network-code", resolveGamVendorConfiguration(manifest(vendors = listOf(VendorConfiguration("gam", emptyMap())))).reason.wireValue)

        // sid is percent-encoded as s%201, and the ua value's user-agent macro expands to UA
        // through the supplied provider.
        val ssb = resolveSsbStream(listOf(gam("ssai" to ssai)))!!
        assertEquals(
            "https://ssb.example/master.m3u8?sid=s%201&ua=UA",
            buildSsbStreamUrl(ssb, null, mapOf("sid" to "s 1"), mapOf("ua" to "\$OPTIVIEW_USER_AGENT$"), mapOf("\$OPTIVIEW_USER_AGENT$" to { AssetParameterMacroValue.Text("UA") })),
        )

        // A V2 pod configuration builds the pod path from network 21, custom asset live and break
        // b7; the 30.2 s argument appears as pd=31000. V3 is rejected with null.
        val params = parseGamVendorParameters(mapOf("type" to "pod", "eabnVersion" to "V2", "networkCode" to "21", "customAssetKey" to "live"))!!
        assertEquals(
            "https://dai.google.com/linear/pods/v1/hls/network/21/custom_asset/live/ad_break_id/b7.m3u8?stream_id=S&pd=31000",
            buildGamPodUrl("b7", params, "S", 30.2),
        )
        assertNull(parseGamVendorParameters(mapOf("type" to "pod", "eabnVersion" to "V3", "networkCode" to "21", "customAssetKey" to "live")))

        // The tracker makes one asset per pod ad, named from the pod id and ad position, here
        // pod-ad-1 with the ad's 15 s duration.
        val tracker = GamPodAdTracker(Asset("pod", "vendor", duration = 60.0))
        val first = tracker.onAdStarted(GamPodAdInfo(adPosition = 1.0, totalAds = 2.0, duration = 15.0))
        assertEquals(listOf(GamPodAdStepType.ADBEGIN), first.map { it.type })
        assertEquals(Asset("pod-ad-1", "vendor", duration = 15.0), first.single().asset)
        // A repeated position yields no steps; moving to position 2 ends ad index 0, then begins
        // index 1.
        assertTrue(tracker.onAdStarted(GamPodAdInfo(adPosition = 1.0)).isEmpty())
        val second = tracker.onAdStarted(GamPodAdInfo(adPosition = 2.0, totalAds = 2.0))
        assertEquals(listOf(GamPodAdStepType.ADEND to 0, GamPodAdStepType.ADBEGIN to 1), second.map { it.type to it.adIndex })
        // Ending the break closes the open ad; a start after the end yields nothing.
        assertEquals(listOf(GamPodAdStepType.ADEND), tracker.onAdBreakEnded().map { it.type })
        assertTrue(tracker.onAdStarted(GamPodAdInfo(adPosition = 3.0)).isEmpty())
    }

    @Test
    fun externalVendorsStitcherAndStaticUrlsCarryParametersAndMacros() {
        val external = { provider: Any?, params: Any? -> VendorConfiguration("external", mapOf("provider" to provider, "assetParameters" to params)) }
        // The first nielsen entry keeps only its string parameter a, the second nielsen is a
        // duplicate, and the empty provider and the null parameters are the two invalid entries.
        val result = resolveExternalVendorConfigurations(
            manifest(vendors = listOf(external("nielsen", mapOf("a" to "1", "n" to 2)), external("nielsen", mapOf("b" to "2")), external("", mapOf("c" to "3")), external("comscore", null))),
        )
        assertEquals(listOf(ExternalVendorConfiguration("nielsen", mapOf("a" to "1"))), result.entries)
        assertEquals(listOf("nielsen"), result.duplicateProviders)
        assertEquals(2, result.invalidCount)
        // nielsen changed its parameters, moat is new and ias is gone, so all three are reported.
        assertEquals(
            listOf("nielsen", "moat", "ias"),
            changedExternalVendorProviders(
                listOf(ExternalVendorConfiguration("nielsen", mapOf("a" to "0")), ExternalVendorConfiguration("ias", emptyMap())),
                listOf(ExternalVendorConfiguration("nielsen", mapOf("a" to "1")), ExternalVendorConfiguration("moat", emptyMap())),
            ),
        )
        // Entry parameters override the defaults for app, the width macro resolves to 640, and the
        // height macro, lacking a provider, stays literal and is listed unresolved.
        val resolved = resolveExternalVendorParameters(
            ExternalVendorConfiguration("nielsen", mapOf("w" to "\$OPTIVIEW_PLAYER_WIDTH$", "app" to "entry")),
            mapOf("app" to "application", "h" to "\$OPTIVIEW_PLAYER_HEIGHT$"),
            mapOf(OptiViewAssetParameterMacros.PLAYER_WIDTH to { AssetParameterMacroValue.of("640") }),
        )
        assertEquals(mapOf("app" to "entry", "h" to "\$OPTIVIEW_PLAYER_HEIGHT$", "w" to "640"), resolved.configuration.assetParameters)
        assertEquals(listOf(UnresolvedAssetParameterMacro("h", "\$OPTIVIEW_PLAYER_HEIGHT$")), resolved.unresolved)

        // The fragment is dropped, the existing a=1 kept, and keys and values are UTF-8
        // percent-encoded with a space as %20.
        assertEquals(
            "https://stitch.example/master.m3u8?a=1&stream_id=id%2F%C3%A9&max_bitrate=800&x%20y=%26",
            buildStitcherMasterUrl(StitcherMasterUrlParams("https://stitch.example/master.m3u8?a=1#frag", "id/é", 800, listOf("x y" to "&"))),
        )
        // Three parameter layers merge, with the update value replacing the config value for k;
        // keys come out sorted and the fragment returns after the query.
        val static = buildStaticAssetUrl(
            "https://ads.example/img.png#top",
            mapOf("s" to "session", "k" to "config"),
            mapOf("k" to "update"),
            mapOf("d" to "\$OPTIVIEW_BREAK_DURATION_SECONDS$"),
            mapOf(OptiViewAssetParameterMacros.BREAK_DURATION_SECONDS to { AssetParameterMacroValue.Text("30") }),
        )
        assertEquals("https://ads.example/img.png?d=30&k=update&s=session#top", static.url)
        // A data URI comes back unchanged, with no parameters added.
        assertEquals("data:image/png;base64,AA", buildStaticAssetUrl("data:image/png;base64,AA", mapOf("s" to "x"), null, null, emptyMap()).url)
    }

    @Test
    fun macroExpansionOmitsEmptyValuesAndKeepsUnknownText() {
        // EMPTY resolves to a value made from null, BLANK to empty text, ID to 42, and NONE's
        // provider returns null.
        val macros: Map<String, () -> AssetParameterMacroValue?> = mapOf(
            "\$EMPTY$" to { AssetParameterMacroValue.of(null) },
            "\$BLANK$" to { AssetParameterMacroValue.Text("") },
            "\$ID$" to { AssetParameterMacroValue.Text("42") },
            "\$NONE$" to { null },
        )
        val applied = applyAssetParameterMacros(
            mapOf(
                "gone" to "x=\$EMPTY$",
                "blank" to "\$BLANK$",
                "cust" to "a=\$ID$&b=\$EMPTY$&c=3",
                "keep" to "\$5 and \$OPTIVIEW_UNKNOWN$ and \$OTHER$ and \$NONE$",
            ),
            macros,
        )
        // A segment holding an empty macro is removed: gone and blank lose their only segment and
        // vanish, while cust keeps a=42&c=3. The bare $5, the unknown macros and the
        // null-returning NONE stay as written.
        assertEquals(mapOf("cust" to "a=42&c=3", "keep" to "\$5 and \$OPTIVIEW_UNKNOWN$ and \$OTHER$ and \$NONE$"), applied.params)
        // Omissions come out sorted by key, and only cust records the removed segment.
        assertEquals(
            listOf(
                OmittedAssetParameter("blank", "\$BLANK$"),
                OmittedAssetParameter("cust", "\$EMPTY$", "b=\$EMPTY$"),
                OmittedAssetParameter("gone", "\$EMPTY$"),
            ),
            applied.omitted,
        )
        // Only the OPTIVIEW-prefixed unknown macro and NONE are reported unresolved; OTHER,
        // neither supplied nor prefixed, is left without a report.
        assertEquals(listOf("\$OPTIVIEW_UNKNOWN$", "\$NONE$"), applied.unresolved.map { it.macro })
        // é becomes its UTF-8 bytes %C3%A9, the space %20 and the plus %2B, appended after the
        // existing q=1.
        assertEquals("https://a.example/p?q=1&x=%C3%A9%20%2B", appendQueryParameters("https://a.example/p?q=1", mapOf("x" to "é +")))
        // A null parameter map compares equal to an empty one.
        assertTrue(sameAssetParameters(null, emptyMap()))
    }
}
