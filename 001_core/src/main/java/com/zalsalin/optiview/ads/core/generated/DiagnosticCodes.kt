/*
 * Keeps a fixed catalogue of diagnostic codes and reports it through a single accessor. Each code
 * string is paired with a category, a severity level and a text explaining when the code is raised
 * and which context fields it carries. The table is built once in a private ordered map. The
 * public getter hands out that same map under the read-only Map type, so callers can look up codes
 * and iterate them but cannot change the table through that type. A constant for the SDK version
 * string sits beside the table.
 */
package com.zalsalin.optiview.ads.core.generated

import com.zalsalin.optiview.ads.core.DiagnosticCategory
import com.zalsalin.optiview.ads.core.DiagnosticCodeInfo
import com.zalsalin.optiview.ads.core.DiagnosticLevel

/**
 * A const val is a compile-time constant, so Kotlin copies the literal into every caller compiled
 * against it. A caller compiled elsewhere keeps the old string until it is compiled again. Nothing
 * else in this file reads this constant.
 */
const val SDK_VERSION = "1.6.1"

/**
 * Every call returns the same map instance; no copy is made. Iteration follows the order the
 * entries are written below, because the backing map is a LinkedHashMap. A lookup of a code that
 * is not listed, such as a misspelt key, returns null from Map.get instead of throwing. For
 * example, looking up "DA-MANIFEST-POLL-FAILED" yields category MANIFEST with level WARN, while
 * "DA-MANIFEST-FETCH-FAILED" yields MANIFEST with level ERROR.
 */
val DIAGNOSTIC_CODES: Map<String, DiagnosticCodeInfo> get() = DIAGNOSTIC_CODE_INFO_MAP

/**
 * Built once, when the top-level properties of this file are first initialised, with one entry per
 * code. Keys must stay unique. With linkedMapOf, a repeated key keeps the first entry's position
 * but takes the later value, so the earlier meaning would be lost without notice. Retired codes
 * such as DA-GAM-NO-ASSET-KEY stay listed so their strings are never given a new meaning. Several
 * meanings name other codes, for example DA-SLATE-STARTED after DA-BREAK-NO-PLAYABLE-ASSET, so
 * renaming a key means updating the texts that mention it.
 */
private val DIAGNOSTIC_CODE_INFO_MAP: LinkedHashMap<String, DiagnosticCodeInfo> =
    linkedMapOf(
        "DA-BOOKMARK-START" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "VOD bookmark start skipped earlier breaks. context: position, skippedBreakIds.",
        ),
        "DA-CONTENT-END-INFERRED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "Content end inferred from the VOD playhead. context: currentTime, duration, trigger (past-end or stalled-at-end).",
        ),
        "DA-SNAPBACK-APPLIED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "Viewer seek corrected to an unplayed VOD snapback break. context: breakId, target, resumePosition (seek-over of a content-pausing format only).",
        ),
        "DA-SNAPBACK-ABANDONED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "VOD snapback correction abandoned after one retry or because the break became ineligible. context: breakId, reason.",
        ),
        "DA-SNAPBACK-NOT-APPLIED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.DEBUG,
            meaning = "Viewer seek was not eligible for VOD snapback. context: reason, breakId (when known). reason unsupported-format marks a Double Box, L-Shape Content or Overlay break, which snapback ignores.",
        ),
        "DA-SESSION-STARTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.INFO,
            meaning = "Monetization session started; manifest polling began. context: manifestUrl (stitcherUrl in SSAI mode), reported verbatim.",
        ),
        "DA-SESSION-ENDED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.INFO,
            meaning = "Monetization session ended; polling and scheduling stopped.",
        ),
        "DA-ASSET-PARAMETERS-UPDATED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.INFO,
            meaning = "The break manifest's session-level asset parameters changed; the merged parameters were pushed to the active GAM stream. context: source ('manifest'), keys (parameter names only, never values).",
        ),
        "DA-MANIFEST-FETCH-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.ERROR,
            meaning = "Initial break-manifest fetch failed; the session could not start.",
        ),
        "DA-MANIFEST-POLL-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "A manifest poll failed; the SDK keeps the last good manifest and retries.",
        ),
        "DA-MANIFEST-CHANNEL-CHANGED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.INFO,
            meaning = "A polled manifest describes a different ads channel (channelId, GAM identity or timebase changed); the SDK re-aligned its ad setup and resolved delivery mode again while the session and content playback continued. context: previousChannelId, channelId, reason, manifestUrl.",
        ),
        "DA-MANIFEST-INTERCEPT-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "The customer manifest-response interceptor threw; the un-modified parsed manifest was used instead.",
        ),
        "DA-MANIFEST-REQUEST-INTERCEPT-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "The customer manifest-request interceptor threw; the normal network fetch of the original URL was used instead.",
        ),
        "DA-MANIFEST-SIGNATURE-INVALID" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.ERROR,
            meaning = "The break-manifest response failed detached-JWS signature verification (missing/malformed X-Manifest-Signature, unsupported alg, unknown kid, unknown critical param, or signature mismatch); the manifest was rejected and no breaks were scheduled. context: url, reason.",
        ),
        "DA-MANIFEST-EVENT-INVALID" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "A channel event was ignored because its time window or configuration is invalid, or because events are unsupported for the manifest timebase. context: eventId and index when available.",
        ),
        "DA-SLATE-INVALID" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "The manifest's slate was ignored because it is unusable: not an object, an invalid minDuration, no assets, or an invalid first asset (the only one the player plays). The breaks of that manifest are unaffected and play without a slate. Reported once per distinct fault. context: reason (not-object, invalid-min-duration, no-assets, invalid-asset), assetId when the first asset has one.",
        ),
        "DA-ASSET-MEDIA-TYPE-MISMATCH" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "An asset's mimeType names another media kind than its mediaType (for example mediaType video with mimeType image/png). The SDK follows the mimeType: the asset plays as the kind it names. Reported once per asset, value and manifest URL. context: assetId, mimeType (as declared), mediaType, kind (the kind the asset plays as).",
        ),
        "DA-ASSET-MIME-TYPE-UNKNOWN" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "An asset declares a mimeType the SDK does not recognise for its asset type (a vast asset expects application/xml or text/xml), so its mediaType decides whether it plays as video or image and the URL or file content decides the format, as without a mimeType. Reported once per asset, value and manifest URL. context: assetId, mimeType (as declared), mediaType, kind (the kind the asset plays as, null when mediaType names none).",
        ),
        "DA-IMAGE-MIME-UNSUPPORTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "An asset declares an image mimeType the SDK does not handle (anything but image/gif, image/webp, image/png, image/jpeg (also written image/jpg) and image/svg+xml), for example image/avif. The asset still renders as an image and the file decides its format, as without a mimeType. Not reported when the asset is already reported as DA-ASSET-MEDIA-TYPE-MISMATCH. Reported once per asset, value and manifest URL. context: assetId, mimeType (as declared), mediaType, kind ('image').",
        ),
        "DA-PDT-MISSING" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "No EXT-X-PROGRAM-DATE-TIME once content is playing (or after the startup backstop window); wallclock-timebase breaks fall back to the system clock.",
        ),
        "DA-ANVATO-CUE-PENDING" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "ptsSource: 'anvatoCue' — no Anvato in-stream cue observed yet for a PTS break; the break stays pending until its cue arrives.",
        ),
        "DA-ANVATO-CUE-MATCHED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "ptsSource: 'anvatoCue' — a PTS break's start was matched to an observed Anvato cue and scheduled at the cue's media time.",
        ),
        "DA-ANVATO-CUE-ENTERED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "ptsSource: 'anvatoCue' — a break was started by the cue reaching the playhead rather than by the scheduler's 250ms tick; context carries the breakId, the cue pts and the media time it fired at, so the two start paths are distinguishable in the field.",
        ),
        "DA-ANVATO-CUE-OBSERVED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "ptsSource: 'anvatoCue' — an Anvato break-signaling (type=cue) frame was observed in the stream; context carries the cue's pts, the media time it landed at, whether the tracker recorded it, and the raw payload — so a manifest-PTS vs in-stream-PTS misalignment is observable in the field.",
        ),
        "DA-ANVATO-CUE-SEGMENT-ANCHORED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "ptsSource: 'anvatoCue' — an Anvato emsg cue arrived without a ptsOffset from the adapter, so its break is scheduled at the cue's carrying segment start, which can be up to one segment early. Emitted once per session; context: pts, mediaTime.",
        ),
        "DA-ANVATO-CUE-OFFSET-REJECTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "ptsSource: 'anvatoCue' — the adapter's ptsOffset placed an Anvato cue outside its carrying segment's window (more than 0.1s before or 15s after the cue startTime), so the cue's startTime is used instead. Emitted once per cue pts; context: pts, startTime, ptsOffset, mappedTime.",
        ),
        "DA-ANVATO-CUE-END-MATCHED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "ptsSource: 'anvatoCue' — the active break's Anvato type=cue_end was observed and its length on the stream clock (cue_end pts minus the break start pts) is within 2s of the break duration. Emitted once per break; context: breakId, mediaTime (where the player reported the cue_end), lengthSec, durationSec.",
        ),
        "DA-ANVATO-CUE-END-REJECTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "ptsSource: 'anvatoCue' — an Anvato type=cue_end was observed for the active break but its stream-clock length differs from the break duration by more than 2s, so it is ignored and the resume keeps its computed target. Emitted once per break; context: breakId, mediaTime, lengthSec, durationSec.",
        ),
        "DA-PRELOAD-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PRELOAD,
            level = DiagnosticLevel.WARN,
            meaning = "Ad preload failed; the asset will be loaded on demand at break start.",
        ),
        "DA-SLATE-PRELOADED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PRELOAD,
            level = DiagnosticLevel.INFO,
            meaning = "The manifest's slate asset was fetched ahead of its first use, on its first appearance in the manifest or when its URL changed, so a break that needs it starts it warm. Best-effort: a failed warm-up never fails a break. context: slateAssetId, mediaType, path (the preload path taken).",
        ),
        "DA-PRELOAD-MODE-RESOLVED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PRELOAD,
            level = DiagnosticLevel.INFO,
            meaning = "The configured ad preload mode was resolved for this session; context carries both the configured and the resolved mode.",
        ),
        "DA-PRELOAD-PATH" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PRELOAD,
            level = DiagnosticLevel.INFO,
            meaning = "The preload path actually taken for a break's ad (parallel buffer / detached prefetch / first-frame warm-up on the ad player / none) and the creative container (stream vs progressive).",
        ),
        "DA-BREAK-EARLY-RETURN" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "The active break was removed from a polled manifest (early return); the break ends immediately and content resumes at break start plus the seconds already played.",
        ),
        "DA-BREAK-WINDOW-ESCAPED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "An active wallclock break outlived its window on the stream clock (ad stall, bogus trigger position, or a re-fired completed break); the SDK ended it and returned to content. context.overrunSec says by how much.",
        ),
        "DA-BREAK-EVENT-UNSUPPORTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "A break is triggered by a spec event this SDK version does not schedule on this platform (web schedules `start`, `pause` and `end`; Android and iOS do not schedule `end` yet); the break was ignored. context.event names the event.",
        ),
        "DA-BREAK-SUPPRESSED-OVERLAP" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "A break was suppressed because an ad was already playing.",
        ),
        "DA-BREAK-TRANSITION" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "Measured duration of a playback transition into an ad break, between two ads, between chained breaks, or back to content. A break-to-break switch runs from the outgoing ad's end to the incoming ad's first frame and adds path (queued, late-queued or cold) and, when the incoming ad was buffered, leadMs. On web an ad-to-ad switch adds path (queued or cold) and leadMs too.",
        ),
        "DA-BREAK-CHAIN" to DiagnosticCodeInfo(
            category = DiagnosticCategory.CHAINING,
            level = DiagnosticLevel.INFO,
            meaning = "Summary of one chain of back-to-back breaks, emitted once when content plays again (or the chain is flushed): chainId, per break its id, scheduledStart, plannedDurationSec, beganAtMs, endedAtMs, playedSec, announcedDuringChain and path, per switch its gapMs and path, contentResumeMs and totalMs.",
        ),
        "DA-AD-SURFACE-REVEALED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "The ad surface became visible: how long it was held back waiting for the ad's first frame, and whether it was revealed because that frame arrived or because the wait timed out. On web, an ad shown before its first frame reports reason shown-before-frame with visibleGapMs, the time on screen without a picture.",
        ),
        "DA-BREAK-CUT-LATE" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "timebase: 'wallclock', all platforms — content was cut more than 0.5s after the break's manifest start on the stream's Program Date Time, so the viewer saw the stream's own break (slate) instead of the ad until then; typically the ad's first frame was not ready at the cut and content kept playing under the cross-fade. The replaced window is unaffected: the resume anchor is the content time of the manifest start whatever the cut landed on. Context carries breakId, lateSec (cut minus start on the PDT axis), start (the manifest start), cutPdt (the PDT at the cut), cutAt (currentTime at the cut) and anchor; iOS/Android add waitedForAdMs when the cut waited for the ad surface.",
        ),
        "DA-PREROLL-CONTENT-HELD" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "Content playback was held at session start until a pending pre-roll began, so no content is shown before the ad.",
        ),
        "DA-PREROLL-CONTENT-WAIT-TIMEOUT" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "A pending pre-roll began after content readiness was not reported within the wait timeout.",
        ),
        "DA-PREROLL-CANCELLED-CONTENT-ERROR" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "A pending pre-roll was cancelled because the content failed to load before it could begin.",
        ),
        "DA-SHARED-ELEMENT-UNSUPPORTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "Configured shared-element insertion is unsupported on this platform (non-iPhone/iPod); fell back to overlay insertion.",
        ),
        "DA-SHARED-ELEMENT-RESTORE-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.ERROR,
            meaning = "Content did not resume after a shared-element break: the reload/seek/play restore failed twice; the viewer is left paused on the handed-back element.",
        ),
        "DA-IMAGE-LOAD-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "An image (companion, backdrop or image ad) could not be fetched or decoded within the timeout, or exceeded the size limit, or a companion or backdrop declares a video mimeType (error 'not-an-image'); the break continues without it.",
        ),
        "DA-IMAGE-ANIMATED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.DEBUG,
            meaning = "An animated image (GIF or animated WebP) started animating on a companion, backdrop, image ad, pause image or slate. Native renderers only: browsers animate the image element themselves. context: surface ('companion', 'backdrop', 'image-ad', 'pause' or 'slate'), uri, frameCount (iOS/tvOS; null on Android), formatSource ('mimeType' when the asset declares image/gif or image/webp, 'file' when the file's content was used).",
        ),
        "DA-IMAGE-ANIMATION-UNSUPPORTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "An image is animated, or declared as image/gif or image/webp, but this device cannot animate it, so its first frame is shown. context: surface, uri, reason ('api-below-28' on Android below API 28, also for a still file declared as GIF or WebP; 'canvas-too-large' on iOS/tvOS when the animation exceeds the decode budget).",
        ),
        "DA-PIP-TRANSFER-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "The picture-in-picture window could not be moved between the content and ad elements; the break continues but the viewer may not see the ad in the PiP window.",
        ),
        "DA-PIP-AUTODETECT-UNAVAILABLE" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "No Activity could be resolved from the renderer's Context or the overlay's view tree, so picture-in-picture cannot be detected automatically; the host must call OptiViewAds.setPictureInPicture() from Activity.onPictureInPictureModeChanged or breaks will be laid out for a fullscreen surface. Android only.",
        ),
        "DA-CONTENT-ELEMENT-SWAPPED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "The content player replaced its <video> element; the SDK re-bound its presentation listeners to the new one.",
        ),
        "DA-PIP-FORMAT-OVERRIDE" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "The content player is in picture-in-picture, so the break's declared format was overruled and it plays as a single fullscreen ad.",
        ),
        "DA-PIP-ADOPTION-STATE" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "Native PiP reconciliation deferred or reused a layout/handoff decision. Context carries reason, active, adPlaying, applied, and asset/break IDs when available; this is not evidence that a format override occurred.",
        ),
        "DA-PIP-HANDOFF" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "The picture-in-picture handoff route chosen for the ad: 'layer-swap' (the presented AVPlayerLayer is re-pointed at the ad player) or 'borrow' (the ad plays through the content player). context: route, layers. iOS only.",
        ),
        "DA-PIP-LAYER-SWAP" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.DEBUG,
            meaning = "Read-back check after a PiP layer-swap: whether the presented layer still points at the ad player after the re-point. context: held, layers. iOS only.",
        ),
        "DA-PIP-PRESENTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.DEBUG,
            meaning = "Status trace of the player on the PiP-presented layer during a layer-swap: owner (ad/content/other) and time-control-status transitions, plus ad-item ends observed while presented. context: owner/status, or errored/reachedEnd/adStatus. iOS only.",
        ),
        "DA-CHAIN-RESOLVER-ERROR" to DiagnosticCodeInfo(
            category = DiagnosticCategory.CHAINING,
            level = DiagnosticLevel.WARN,
            meaning = "The chained-successor resolver threw; chaining was skipped for this break.",
        ),
        "DA-GAM-NO-ASSET-KEY" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.WARN,
            meaning = "Retired: the GAM stream identity now comes from the manifest's vendorConfiguration. Kept declared so the code is never reused; see DA-GAM-CONFIG-MISSING.",
        ),
        "DA-GAM-SESSION-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.ERROR,
            meaning = "The GAM/IMA session failed to initialize; GAM breaks will not serve.",
        ),
        "DA-GAM-SESSION-PRELOADED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.INFO,
            meaning = "A GAM/IMA session was preloaded for the next event; context includes the event boundary and GAM pod identity.",
        ),
        "DA-GAM-START-DEFERRED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.INFO,
            meaning = "The SGAI IMA stream request is deferred until the configured ad start delay has been played; context includes adStartDelaySec.",
        ),
        "DA-GAM-CONFIG-RESOLVED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.INFO,
            meaning = "The GAM stream identity for this session was resolved from the manifest's vendorConfiguration.",
        ),
        "DA-GAM-CONFIG-MISSING" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.ERROR,
            meaning = "The break manifest carries no usable \"gam\" vendorConfiguration entry; GAM assets are skipped.",
        ),
        "DA-GAM-POD-IDENTITY-MISMATCH" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.ERROR,
            meaning = "A GAM pod asset's vendorParameters name a different network code or custom asset key than the stream session was created with; the asset is skipped because the pod request cannot serve.",
        ),
        "DA-GAM-POD-MID-BREAK-END" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.WARN,
            meaning = "IMA reported the ad break ended before the pod's last ad while pod stream remains; per-ad reporting continues until the pod ends.",
        ),
        "DA-GAM-DUPLICATE-METADATA" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.INFO,
            meaning = "The stream carries the same ad marker more than once at the same time (for example in both the audio and video renditions of an fMP4 stream); the duplicate was not passed to IMA, so each ad event fires once. Reported once per stream session.",
        ),
        "DA-VENDOR-CONFIG-UNKNOWN-TYPE" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.INFO,
            meaning = "One or more vendorConfiguration entries declare a type this SDK version does not recognise and were ignored.",
        ),
        "DA-EXTERNAL-VENDOR-INVALID" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "External vendorConfiguration entries were ignored because provider was blank or assetParameters was not an object. context: count.",
        ),
        "DA-EXTERNAL-VENDOR-DUPLICATE" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "External vendorConfiguration entries repeated a provider; the first valid entry was used. context: providers.",
        ),
        "DA-CONTENT-PLAYBACK-ERROR" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.ERROR,
            meaning = "The content player reported a playback error.",
        ),
        "DA-EXTERNAL-PLAYBACK-CHANGED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "The content player's external (AirPlay) playback state changed; context carries the new state and the target.",
        ),
        "DA-EXTERNAL-PLAYBACK-BLOCKED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "AirPlay was requested while an ad break is active or about to start; the content player stays on the device and the request is retried when the break ends. On iOS the running ad plays on the receiver meanwhile.",
        ),
        "DA-AD-ROUTE-CHANGED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "iOS: the audio route changed while an ad break played; context carries the route change reason, the current and previous outputs and a snapshot of the ad player (time control status, waiting reason, rate, buffer flags, external playback, ad and content state).",
        ),
        "DA-AD-TIMECONTROL" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "iOS: the ad player's timeControlStatus or reasonForWaitingToPlay changed during an ad break; context.field names which, with the ad player snapshot.",
        ),
        "DA-AD-ITEM-STALLED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "iOS: the ad player's current item reported a playback stall during an ad break; context carries the ad player snapshot.",
        ),
        "DA-AD-AUDIO-INTERRUPTION" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "iOS: an audio-session interruption began or ended during an ad break (context.type, options, wasSuspended) with the ad player snapshot.",
        ),
        "DA-AD-INTERRUPTION-RESUMED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "iOS: an ad paused by an audio-session interruption was restarted after the audio session was reactivated; context.trigger is interruption-ended, route-changed, player-paused or retry, stalledSec how long the ad was stopped.",
        ),
        "DA-AD-AUDIO-SESSION-REACTIVATE-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "iOS: reactivating the audio session before restarting an interrupted ad failed (context.errorCode, errorDomain, trigger); the SDK retries once a second, up to five times.",
        ),
        "DA-SSB-SWITCH-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "Switching the content player to the SSB stream for AirPlay failed (context.reason: no-restore-source, load-error, load-timeout, external-not-active or receiver-paused); the SDK restores the previous content.",
        ),
        "DA-SSB-RESTORE-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.ERROR,
            meaning = "The previous content source could not be reloaded after the SSB stream (AirPlay ended or the switch failed); the session stays in ssb delivery until the app reloads its content.",
        ),
        "DA-EXTERNAL-PLAYBACK-ALLOWED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "An AirPlay request passed the ad-break guard; context.trigger says whether it was the request itself or the retry after a break.",
        ),
        "DA-CONTENT-RESUME-STALLED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "Content did not resume within the watchdog window after a break that paused it ended; the SDK re-issued play() once. iOS only for now.",
        ),
        "DA-CONTENT-RECOVERY-MODE-RESOLVED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "The resolved post-break content recovery mode for the session (recreate or none); context carries configured and resolved.",
        ),
        "DA-CONTENT-PIPELINE-RECREATED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "The content player's media pipeline was rebuilt at break end before content resumed (recovery mode recreate); context carries breakId, startTime and durationMs.",
        ),
        "DA-CONTENT-PIPELINE-RECREATE-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "Rebuilding the content media pipeline at break end failed or timed out — or the adapter does not implement recreateMediaPipeline() (reason 'unsupported-adapter', e.g. a wrapper adapter that does not forward it); the SDK fell back to resuming in place with seek + play; context carries breakId, startTime, reason.",
        ),
        "DA-AD-PLAYBACK-ERROR" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.ERROR,
            meaning = "The ad player reported a playback error during a break.",
        ),
        "DA-AD-LOAD-RETRIED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "The ad player's load() had not settled within the retry window of the ad-start budget and the ad element showed no progress (readyState 0, nothing buffered), so a second load() was issued for the same URI; a slow-but-progressing load is not retried. Context carries breakId, assetId, uri, elapsedMs, remainingBudgetMs. A still-stalled retry ends as DA-AD-PLAYBACK-ERROR \"Ad load timeout\".",
        ),
        "DA-AD-URI-MISSING" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.ERROR,
            meaning = "The ad asset had no usable media URI, VAST tag URL or render surface; reported as CMCD adec.",
        ),
        "DA-AD-MEDIA-LOAD-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.ERROR,
            meaning = "The ad player could not fetch the ad media (network or HTTP failure); reported as CMCD adec.",
        ),
        "DA-AD-MEDIA-UNSUPPORTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.ERROR,
            meaning = "The ad player could not decode the ad media or does not support its format; reported as CMCD adec.",
        ),
        "DA-AD-START-TIMEOUT" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.ERROR,
            meaning = "The ad did not load, render a first frame or start within its start budget; reported as CMCD adec.",
        ),
        "DA-AD-START-INTERRUPTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "The ad element's play() was interrupted by a browser-initiated pause before the ad started (Chromium AbortError, seen on Samsung Tizen); the SDK re-issued play() once. context: breakId, error.",
        ),
        "DA-AD-DURATION-PREPARED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "The ad media for a break was prepared and its real playable duration is now known, BEFORE the first frame. context: breakId, assetId, index, total, preparedDurationSec (the loaded media's own duration — on a GAM pod, the stitched pod's length), declaredDurationSec (what the manifest said about this asset, when it said anything) and breakDurationSec (the slot the break declares). Emitted per asset, so a multi-asset break reports one per asset and the break total is their sum. The three together separate a short break caused by a short POD from one caused by a short request or a late join.",
        ),
        "DA-DELIVERY-MODE-RESOLVED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.INFO,
            meaning = "Delivery mode (sgai/ssai/ssb) resolved for the session at start and again on an ads-channel switch from the manifest's delivery rules (or the explicit client config), with the detected device profile; context.source is external-playback or external-playback-ended when AirPlay switched the session to the SSB stream and back.",
        ),
        "DA-TARGETING-VALUE-UNKNOWN" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "A targeting value is not recognized and the targeted entry does not match.",
        ),
        "DA-TARGETING-FIELD-UNKNOWN" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "A targeting field is not recognized and the targeted entry does not match.",
        ),
        "DA-TARGETING-INVALID" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.WARN,
            meaning = "A targeting constraint is malformed or incomplete and the targeted entry does not match.",
        ),
        "DA-DELIVERY-MODE-UNKNOWN" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.WARN,
            meaning = "The matching delivery rule carried an unrecognized mode value; sgai is used (forward compatibility).",
        ),
        "DA-DELIVERY-MODE-OVERRIDDEN" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.INFO,
            meaning = "The manifest's delivery rules resolved a different mode, but the explicit client config takes precedence.",
        ),
        "DA-DELIVERY-MODE-CHANGE-IGNORED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.WARN,
            meaning = "An ordinary manifest poll resolves a different delivery mode; the mode pinned for the session stays in force. An ads-channel switch resolves the mode again.",
        ),
        "DA-SSAI-UNAVAILABLE" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.ERROR,
            meaning = "The manifest selected ssai delivery but no vendor configuration can provide a stitched stream (no gam entry with an assetKey); at start the session fails, while on a channel switch the session stays in sgai.",
        ),
        "DA-SSAI-SESSION-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.ERROR,
            meaning = "The SSAI session failed to start (IMA stream init, stream id, or stitched-stream load).",
        ),
        "DA-SSAI-IMA-ERROR" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.ERROR,
            meaning = "IMA reported an error during the SSAI stream session.",
        ),
        "DA-INSERTION-TYPE-RESOLVED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.INFO,
            meaning = "Per-session ad insertion type resolved, and whether the integrator set it or left it unset (unset lets the manifest's resumeOffset drive the resume point).",
        ),
        "DA-RESUME-OFFSET-CLAMPED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "A derived resume offset (client replacement, or the ad-duration fallback) was shortened to the ad seconds the break filled. A manifest resumeOffset is exact and never clamped.",
        ),
        "DA-INSERTION-TYPE-IGNORED-SSAI" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.WARN,
            meaning = "adInsertionType is ignored in SSAI mode; the stitcher controls ad insertion server-side.",
        ),
        "DA-VAST-UNSUPPORTED-FORMAT" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "A VAST asset appeared in an unsupported break format; VAST is only supported in single, double, and lshape_ad. The break was skipped.",
        ),
        "DA-ASSET-MACRO-UNKNOWN" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "An asset parameter value contained a macro the SDK has no value for (an unknown or unavailable OptiView macro, or a registered customer macro that returned no value); the parameter was still sent, with the macro kept as its literal token. Raised once per parameter key and macro. context: key, macro, breakId, assetId.",
        ),
        "DA-ASSET-PARAMETER-OMITTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "An asset parameter value contained a customer macro that is empty (value `null`), so the parameter was not sent; for GAM `cust_params`, and for a static-asset value with a literal `&`, only the `&`-separated pair containing the macro was dropped. Raised once per parameter key and macro (per dropped pair when the value is split into pairs). context: key, macro, pair (split values only), breakId, assetId.",
        ),
        "DA-VAST-SSAI-UNSUPPORTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.WARN,
            meaning = "VAST assets are not supported in SSAI mode (VAST is SGAI-only); the asset was skipped.",
        ),
        "DA-VAST-IMA-ERROR" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.ERROR,
            meaning = "Google IMA reported an error while loading or playing a VAST (client-side / CSAI) ad.",
        ),
        "DA-VAST-NO-FILL" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.ERROR,
            meaning = "The VAST ad server returned no ad (empty response, no ads after wrappers or no assets); reported as CMCD adec.",
        ),
        "DA-VAST-TIMEOUT" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.ERROR,
            meaning = "The VAST response or its media file did not load in time; reported as CMCD adec.",
        ),
        "DA-VAST-MALFORMED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.ERROR,
            meaning = "The VAST response could not be parsed or uses an unsupported VAST version; reported as CMCD adec.",
        ),
        "DA-VAST-REQUEST-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.ERROR,
            meaning = "The VAST ad request failed (network error, invalid tag URL, wrapper error or too many redirects); reported as CMCD adec.",
        ),
        "DA-VAST-CREATIVE-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.ERROR,
            meaning = "The VAST creative could not be played (no compatible media file, playback error or trafficking error); reported as CMCD adec.",
        ),
        "DA-VAST-IMA-SDK-MISSING" to DiagnosticCodeInfo(
            category = DiagnosticCategory.GAM,
            level = DiagnosticLevel.ERROR,
            meaning = "The Google IMA client-side SDK (ima3.js) is unavailable; VAST (CSAI) ads cannot be played.",
        ),
        "DA-PAUSE-AD-ROTATION-EXHAUSTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "No unused pause breaks remain in the rotation; nothing was shown.",
        ),
        "DA-PAUSE-AD-SHOWN" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "A pause ad (full-screen image or video) was shown while content is paused.",
        ),
        "DA-PAUSE-AD-DISMISSED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "A pause ad was dismissed (content resumed, or the duration cap elapsed).",
        ),
        "DA-PAUSE-AD-RESUME-ALLOWED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "The viewer may now resume content over the shown pause ad: the break's controls.skipOffset elapsed, or (no skipOffset) the ad was watched fully: a video creative ended, an image reached its duration cap or has none. context: breakId.",
        ),
        "DA-PAUSE-AD-RESUME-BLOCKED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "Content tried to resume while a pause ad must still be watched (controls.skipOffset not reached, or no skipOffset and the video creative has not ended / the image duration cap has not elapsed); the SDK keeps content paused. context: breakId, elapsedSec, skipOffset.",
        ),
        "DA-PAUSE-AD-DVR-EXPIRED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "The viewer paused for longer than the DVR window is deep, so the position they paused at aged out and playback resumed at the live edge instead. context: pinnedPosition, liveEdge.",
        ),
        "DA-PAUSE-AD-NO-ASSET" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "A pause break had no usable image or video asset (no first asset, unsupported media type, or no resolvable VAST creative); the pause ad was skipped.",
        ),
        "DA-PAUSE-AD-SSAI-UNSUPPORTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.WARN,
            meaning = "Pause ads are SGAI-only and not supported in SSAI mode; the pause break was skipped.",
        ),
        "DA-MANIFEST-POLLED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.MANIFEST,
            level = DiagnosticLevel.INFO,
            meaning = "A manifest poll refresh succeeded (cadence follows the manifest polling config).",
        ),
        "DA-AD-SKIPPED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "The viewer skipped the active ad break (controls.skipOffset honored).",
        ),
        "DA-AD-SKIP-SUPPRESSED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "A skip request was suppressed (no skipOffset declared, or requested before the offset).",
        ),
        "DA-AD-CLICKED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "The viewer clicked the ad on screen (adclick emitted).",
        ),
        "DA-LIVE-START-PUSHBACK" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "Initial live playback requested a backward seek to the configured target-duration distance. Context includes enabledBy (always config), targetDurationSec, targetDurationSource, initialOffsetSec, initialOffsetTargetDurations, requestedOffsetSec, requestedOffsetTargetDurations, targetOffsetSec, targetOffsetTargetDurations, rewindSec, rewindTargetDurations, target and windowClamped. This is a request, not proof of the landing.",
        ),
        "DA-LIVE-START-PUSHBACK-SKIPPED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "Initial live playback was left unchanged. The reason identifies a disabled adjustment (liveStartPushback.enabled is not true; enabledBy is always config), an already sufficient offset, missing target duration or seekable range, invalid configuration, or no safe backward target. Available target-duration and offset measurements are included.",
        ),
        "DA-LIVE-START-PUSHBACK-LANDED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "Measured initial-live seek landing. Context includes the requested target and targetDurationSec, landed, errorSec, liveEdgeAtLanding, landedOffsetSec and landedOffsetTargetDurations. A timeout or failed seek reports landed=null, never an inferred success.",
        ),
        "DA-RESUME-SEEK" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "Content was resume-seeked to the resolved post-break position (insertion type policy).",
        ),
        "DA-RESUME-UNADDRESSABLE" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "A break played through the content player (picture-in-picture), so content came back on a reloaded source whose timeline has its own origin, and that source published neither a program-date-time nor a seekable range to re-address the resume point against. Content stays where the reload left it — near the live edge — rather than being seeked to a position that does not exist on the new timeline. Context carries breakId, target (the position on the pre-borrow timeline) and offset.",
        ),
        "DA-RESUME-LANDED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "Where the post-break resume-seek actually landed, measured on the seeked event rather than inferred: context carries breakId, target (the position requested), landed and errorSec (landed - target; negative means the player settled EARLIER than asked). errorSec only says whether the SEEK did what it was asked: when the live-window clamp moved the seek, policyTarget is the resume point before the clamp and policyErrorSec (landed - policyTarget) is how far the viewer really is from it. landed is null with a reason when no seeked event arrived, which is normal for a seek to the position the playhead already holds. Report-only: the SDK does not correct the position.",
        ),
        "DA-RESUME-PREPARED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "The paused content was parked exactly on the resume point before the hand-back, so the hand-back only plays. On VOD, all platforms: it fires once the ad plays, for a resume point known in advance (manifest resumeOffset, snapback, or the marker for a zero offset), with source policy; Android's DA-RESUME-SEEK then reports prepared=true and issues no seek. Android only: on a live break that resumes at its end, source is cue_end when the stream's matched type=cue_end was known, else cue+duration; leadMs is how long before the expected hand-back it was parked and refresh is true when content parked long before the hand-back was seeked onto the same point again, 4.5s before it. A later cue_end parks content again.",
        ),
        "DA-RESUME-PREPOSITIONED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "The break resumed without a seek: content was moved onto its resume position DURING the break, so the transition needed no jump. Context carries breakId, target, prepositionedTo, landed, shortfallSec and exact. exact=true means it reached the policy target. exact=false means the live window never published those frames, so content was moved as close as exists — the viewer lands short, but arrives already in place rather than via a visible seek at the cut.",
        ),
        "DA-RESUME-PTS-MAP" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "ptsSource: 'anvatoCue', iOS/tvOS and web — the live resume point was mapped onto currentTime through the stream's own clock: the Anvato type=beacon tags delivered since the run-up's last seek give the currentTime ↔ stream-clock offset, and the resume point (the matched cue_end, else the cue plus the break duration) is converted with it. Reported when a mapping is first available after a seek and whenever the mapped target moves by 0.1s or more. Context carries breakId, target, landingStreamSec, landingSource (cue_end or cue+duration), offsetSec, beacons (beacons averaged), generation (how often the mapping started over since the session began), currentTime, and computedTarget with deltaSec (target - computedTarget) when a currentTime-based target exists.",
        ),
        "DA-RESUME-PTS-REMAP" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "ptsSource: 'anvatoCue', iOS/tvOS and web — a stream beacon disagreed with the currentTime ↔ stream-clock mapping by more than 0.2s, so the player re-anchored currentTime (a variant switch or a buffer restart); the mapping starts over from that beacon and the resume point is mapped again. Reported during the resume run-up and after the hand-back. Context carries breakId, fromOffsetSec, toOffsetSec, deltaSec, currentTime and stage (run-up or after-hand-back).",
        ),
        "DA-RESUME-PTS-CORRECTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "ptsSource: 'anvatoCue', iOS/tvOS and web — once per break at the hand-back, on a stream that carries Anvato beacons: whether the stream clock placed the live resume point, and by how much it moved it. applied=true: streamClockTarget is the resume point mapped through the beacons, correctionSec is streamClockTarget - computedTarget (the currentTime target, cue plus duration), and currentTimeShiftSec is how far the same stream instant moved in currentTime between the pause and the hand-back (negative: it now sits earlier), null when no beacon mapped the stream before the pause. Context also carries breakId, landingSource (cue_end or cue+duration), landingStreamSec, offsetSec, beacons, remaps (DA-RESUME-PTS-REMAP during the break) and cueEndTarget when a cue_end was matched. applied=false with a reason means no beacon arrived after the run-up's last seek, so the cue_end or currentTime target applied.",
        ),
        "DA-RESUME-PTS-LANDED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "ptsSource: 'anvatoCue', iOS/tvOS and web — where a stream-clock resume landed, measured on the stream's own clock from the beacons delivered after the hand-back: landedStreamSec is the position content resumed from (resumedAt, the seek landing or the playhead at a seek-free hand-back) converted with that mapping, and errorSec is landedStreamSec - landingStreamSec (negative: content resumed before the stream's resume point, so slate is shown). Context carries breakId, landingStreamSec, landingSource, resumedAt, sinceHandBackSec and, when measured, landedStreamSec, errorSec, offsetSec and beacons; reason when no beacon arrived within 15s. Report-only: the SDK does not correct the position from it.",
        ),
        "DA-RESUME-PDT-MAP" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "timebase: 'wallclock', all platforms — the live resume point (the manifest start plus duration, a wallclock instant) was mapped onto currentTime through the Program Date Time the content player reports now, so a currentTime re-anchored by a seek during the break cannot move it. Reported when the run-up first reads the target and whenever the mapped target moves by 0.1s or more (remapped=true: currentTime moved against the stream). Context carries breakId, target, landingPdt (the break end, ISO-8601), pdtOffsetSec (PDT minus currentTime, seconds), currentTime, remapped, and computedTarget with deltaSec (target - computedTarget) when an anchor-based target exists.",
        ),
        "DA-RESUME-PDT-CORRECTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "timebase: 'wallclock', all platforms — once per break at the hand-back of a break anchored on the Program Date Time: whether the stream clock placed the live resume point, and by how much it moved it. applied=true: pdtTarget is the break end mapped through the PDT the player reports at the hand-back, correctionSec is pdtTarget - computedTarget (the anchor plus the offset) and currentTimeShiftSec is how far the same stream instant moved in currentTime between the cut and the hand-back (negative: it now sits earlier). applied=false with a reason means no PDT sample was available at the hand-back, so the anchor-based target applied. Context also carries breakId and computedTarget.",
        ),
        "DA-RESUME-PDT-LANDED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "timebase: 'wallclock', all platforms — where a Program-Date-Time resume landed, measured on the stream's own clock from the first position sample after the hand-back: errorSec is the PDT content resumed at minus the break end (negative: content resumed before the break end, so the stream's own break is shown; positive: post-break content was skipped). Context carries breakId, landingPdt (the break end), landedPdt, landedAt (currentTime) and sinceHandBackSec; reason when no sample carried a PDT within 2s. Report-only: the SDK does not correct the position from it.",
        ),
        "DA-RESUME-CUE-END" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "ptsSource: 'anvatoCue', iOS/tvOS, web and Android — the stream's matched type=cue_end replaced the computed resume target: the slate under the ad ends there, not at cue plus the advertised duration (150.206s for a 150s break on Example TV), and the player can remap its timeline while content is held, so the cue_end is reported in the current mapping. Context carries breakId, computedTarget, cueEndTarget, deltaSec (cueEndTarget - computedTarget), stage (hold, playing or hand-back; Android: always hand-back) and corrected (whether an in-buffer correction seek ran). Only a policy that resumes at the break end is replaced; otherwise applied=false and only the delta is reported.",
        ),
        "DA-RESUME-CUE-END-LATE" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "ptsSource: 'anvatoCue', iOS/tvOS and Android — the break's type=cue_end was matched only after the hand-back. When it is more than 1s ahead of the playhead and buffered, content is seeked forward to it once (corrected=true); content is never seeked backward. Context carries breakId, cueEndTarget, currentTime, deltaSec (cueEndTarget - currentTime) and corrected.",
        ),
        "DA-RESUME-CATCHUP" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "Content began playing behind the ad to reach its resume point. Context carries breakId, startPos, target, remainingAdSec, publishedEnd and clampedStart — clampedStart true means the stream had not published the ideal start position, so playback began late and the alignment loop must make up the difference (the zero-live-headroom case). Its ABSENCE on a live break that resumed short means catch-up never ran at all, which is a different fault from it running and falling short.",
        ),
        "DA-RESUME-TARGET-CLAMPED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "The computed resume position sat outside the held live window and was clamped to the nearest end of it; context carries breakId, requested, clamped, shortfallSec and bound — 'end' when the target is ahead of the published edge, 'start' when it is behind the live window start (already evicted) — applied only when the gap is at most half the held window, otherwise DA-RESUME-START-CLAMP-SKIPPED is emitted instead. Distinct from DA-RESUME-OFFSET-CLAMPED, which shortens the OFFSET to the ad seconds actually played.",
        ),
        "DA-RESUME-START-CLAMP-SKIPPED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "The resume target sat behind the element's live seekable start by more than half the held window, which cannot be DVR eviction (the element's seekable range disagrees with the adapter timeline); the target was left unchanged and the engine resolved the seek itself. Context carries breakId, requested, seekableStart, behindSec, windowSec and maxBehindSec.",
        ),
        "DA-RESUME-ALIGN-BLOCKED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "Resume alignment wanted to move content past the live edge and stood down, because no seek can reach media the stream has not published yet; content is left riding the edge and the break-end clamp places it. Context carries target, requested, safeEnd, shortfallSec and remainingSec. Emitted once per break. A persistent shortfall here means the resume target is further ahead than the feed's published edge — typically the player's view of the edge is stale, not that the seek is wrong.",
        ),
        "DA-CONTINUE-PLAYOUT-BEGIN" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "continueContentDuringBreak engaged: content keeps PLAYING through the break, hidden and muted, so no resume seek is needed. Context carries breakId, anchor, breakDurationSec and edgeDistanceSec.",
        ),
        "DA-CONTINUE-PLAYOUT-END" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "continueContentDuringBreak reached the cut. Context carries driftSec (content position minus where the break says it should be), maxDriftSec, the corrections applied, rateHonoured (false if the engine drove playbackRate itself) and driftUnrecoverable.",
        ),
        "DA-CONTINUE-PLAYOUT-REFUSED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "continueContentDuringBreak was not used this session, so breaks pause content and resume with a seek as before. Emitted once per session; context carries the reason (disabled, not-replacement, format, shared-element, picture-in-picture, single-decoder) and the break format. Its ABSENCE on an eligible session is the signal the mode engaged.",
        ),
        "DA-CONTINUE-PLAYOUT-QUALITY-UNAVAILABLE" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "Content continues through the replacement break without a video-quality constraint, so the content stream may retain its normal bitrate alongside the ad. Context carries breakId and reason (unsupported when the optional Web adapter method is absent, not-applied when the adapter returned false or could not apply the request).",
        ),
        "DA-CONTINUE-PLAYOUT-DRIFT" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "Content drifted further from the break timeline than the remaining break can remove within the playback-rate bounds, so part of it is carried into the cut. Context carries driftSec, remainingSec, the rate applied and seekIssued (always false: a corrective seek would be clipped).",
        ),
        "DA-CONTINUE-PLAYOUT-ABANDONED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "Content could not be kept playing through the break, so it reverted to the pause-and-resume path mid-break. Context carries breakId, the reason and the driftSec at the moment it converted.",
        ),
        "DA-AD-AV-DESYNC" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "The ad player's audio sink was handed a buffer whose timestamp does not continue the audio it has already been fed, so the media clock had to be re-anchored mid-ad. Video is scheduled off that clock while the audio already queued in the output track keeps draining, so every re-anchor pushes the picture further from the sound actually being heard. Context carries breakId, assetId, expectedSec, actualSec, deltaSec (negative = audio running behind the picture) and positionSec. Seen on server-stitched pods whose per-ad audio and video durations do not match; a single event near the end of a pod is the accumulated total, not an isolated glitch.",
        ),
        "DA-AD-PLAYOUT-SYNC" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "Per-break summary of ad playout health, emitted once at break end. Context carries podUri (the resolved ad media, so a stitched pod can be fetched and inspected), desyncEvents, maxDesyncSec, droppedFrames, audioUnderruns, audioFormats and videoFormats (the distinct decoder input formats seen during the break — more than one means the stitched stream changed sample rate or codec mid-pod) and frameOffsetMeanMs (mean video frame processing offset; large negative values mean frames were released late against the audio clock).",
        ),
        "DA-EVENT" to DiagnosticCodeInfo(
            category = DiagnosticCategory.EVENT,
            level = DiagnosticLevel.INFO,
            meaning = "An SDK event, recorded into the diagnostic ring buffer so exportDiagnostics() carries one unified timeline of diagnostics and playback events. Raised to error for aderror. Buffer-only: not dispatched to onDiagnostic handlers, which would duplicate the event stream they already receive.",
        ),
        "DA-BREAK-CONTENT-MASK" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "The host's content surface cannot follow view transforms (punch-through SurfaceView, e.g. react-native-video's default), so the two-box format masks the backdrop with a transparent hole over the content box instead of reframing the content view. context: format.",
        ),
        "DA-BREAK-FORMAT-DEGRADED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "Split break reframing degraded: the host supplied no content view or sibling container for the ad.",
        ),
        "DA-BREAK-LAYOUT-DEFERRED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "A double or lshape_ad break kept the content full screen, with its sound, while its VAST tag loaded (the tag was not preloaded). Reported once per break when the wait settles: outcome applied (the ad loaded, or another ad or the slate started, and the content then moved into its box) or skipped (nothing was shown: the layout never changed, so the break ended without a transition). context: breakId, format, assetId, outcome, waitedMs.",
        ),
        "DA-SLATE-STARTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "The slate began playing in a break because no ad covered the rest of it; it plays until the break's scheduled end (the first ad frame, or adbreakbegin when no ad played first, plus the effective duration) and then the break ends as any other. No adbegin/adend is emitted for it. context: breakId, slateAssetId, reason (ads-ended: the last ad ended before the break end; no-ad: no ad could play), durationSec (the real time left to the scheduled end, so time lost to failed ad attempts shortens it; the first ad's start-up does not), adsPlayedSec, effectiveDurationSec, minDurationSec.",
        ),
        "DA-SLATE-NOT-STARTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "A break with a slate left part of its time uncovered but the slate did not start: less than the slate's minDuration remained (below-min-duration), or the stitched stream fills the break (not-rendered: a time-based break under ssai delivery, or while an SSB stream plays). The break ends as without a slate. context: breakId, reason, remainingSec, minDurationSec.",
        ),
        "DA-SLATE-ENDED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.INFO,
            meaning = "The slate stopped playing. context: breakId, slateAssetId, plannedSec (the real time left to the break's scheduled end when the slate started), filledSec (seconds the slate was on screen: start-up, stalls and loop restarts shorten it, never the break), loops (completed plays of a video slate), interruptedSec (time it was not presenting), breakOverrunSec (the slate's end minus the scheduled end, signed: about 0 at break-end, negative when ended early), reason (break-end: the scheduled end was reached; skipped, removed, resumed: ended early).",
        ),
        "DA-SLATE-FAILED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.ERROR,
            meaning = "The slate could not load or play (load error, or it did not present within the ad-start budget); the break ends as without a slate and a public aderror carries the slate asset. context: breakId, slateAssetId, reason (load, stalled), error.",
        ),
        "DA-BREAK-NO-PLAYABLE-ASSET" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "A break had no playable ad. Normally it never begins: no adbreakbegin/adbreakend is emitted, content keeps playing, and a public aderror (source ad, carrying the break) reports it. When the manifest carries a slate that fills the break (reason no-assets only), the break does begin and the slate covers it: the aderror and this diagnostic are still reported, then DA-SLATE-STARTED follows. context.reason says why: no-variant (none declared), no-qualifying-variant (variant selection - device targeting + format playability - matched nothing and no downgrade applied), no-assets (the selected variant was empty), or lshape-content-skipped (shared-element insertion cannot render a backdrop). This is the BREAK-level outcome; when a particular variant was passed over for an unrecognised format, DA-BREAK-VARIANT-FORMAT-UNKNOWN names that format alongside it. context: breakId, reason, declaredAssetCount, format.",
        ),
        "DA-BREAK-VARIANT-FORMAT-UNKNOWN" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "A break variant declares a format this SDK version does not recognise, so it was passed over during variant selection rather than guessed at - an unknown format is never playable, because rendering it as a fullscreen single would be the most invasive possible misreading. Raised once per skipped variant: a break that still has a playable variant plays it and reports this too, so the skip is never silent, and a break left with nothing also reports DA-BREAK-NO-PLAYABLE-ASSET with reason no-qualifying-variant. An ABSENT format is treated identically to an unrecognised one. context: breakId, format (the raw manifest string; empty when the field was absent).",
        ),
        "DA-BREAK-LSHAPE-ANCHOR-UNKNOWN" to DiagnosticCodeInfo(
            category = DiagnosticCategory.BREAK,
            level = DiagnosticLevel.WARN,
            meaning = "An lshape_ad or lshape_content variant declares an anchor this SDK version does not recognise (manifest spec 1.11.0 knows top_left, top_right, bottom_left and bottom_right), so the break still plays with the video box in the default top_left corner. Raised once per break begin on the selected variant. context: breakId, format, anchor (the raw manifest string).",
        ),
        "DA-AD-STALLED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "An ad began playing and then stopped advancing: the playhead did not move for the stall threshold while the ad was meant to be playing. context: assetId, breakId, playbackState, stalledForMs, positionMs, bufferedAheadMs, reason.",
        ),
        "DA-AD-FOREGROUND-RESUMED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "An in-flight ad resumed after the app returned to the foreground; context carries the suspended duration and ad position at resume.",
        ),
        "DA-AD-FOCUS-LOST" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "The overlay ad lost permanent audio focus during an active break; the host player must not reclaim focus while the SDK ad is on screen. context: breakId, transient, reason.",
        ),
        "DA-AD-FOCUS-GRANTED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "The overlay ad was granted media audio focus for the break, so system focus semantics (call, duck, permanent loss) apply to ad playback. context: breakId, cause, alreadyHeld.",
        ),
        "DA-AD-FOCUS-DENIED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.WARN,
            meaning = "The platform refused the overlay ad's media audio-focus request, so the break plays with no focus of its own: another app's audio can mix over the ad, and a call can neither duck nor pause it. context: breakId, cause.",
        ),
        "DA-AD-FOCUS-ABANDONED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.PLAYBACK,
            level = DiagnosticLevel.INFO,
            meaning = "The overlay ad gave media audio focus back, so the content player's own focus request finds a clean stack. context: breakId, cause.",
        ),
        "DA-BREAK-ABANDONED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.LIFECYCLE,
            level = DiagnosticLevel.WARN,
            meaning = "A break was still in flight when the session was torn down (endSession, destroy, or a startSession over an active session). context: breakId, cause, phase, unbalancedAdBegin, adIndex, totalAds, assetId.",
        ),
        "DA-RENDERER-UNAVAILABLE" to DiagnosticCodeInfo(
            category = DiagnosticCategory.LIFECYCLE,
            level = DiagnosticLevel.ERROR,
            meaning = "The renderer could not render a break because a required piece of it was not attached (e.g. no ad player), after the SDK had already emitted adbreakbegin — so the break began and will never end. context: breakId, missing.",
        ),
        "DA-SESSION-STARTING" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.INFO,
            meaning = "A step of startSession() was entered: begin, manifest-fetch, gam-init or scheduling. Emitted on entry, so the last one recorded names the step a hung startSession never finished. context: step, manifestUrl, elapsedMs. The URL is reported verbatim; the redacted config summary carries only its origin (config.manifestOrigin).",
        ),
        "DA-MANIFEST-URL-DISCOVERED" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.INFO,
            meaning = "startSession() was called without a manifestUrl and the SDK started the session with the ads manifest URL the content player discovered (e.g. THEOlive discovery). context: manifestUrl (reported verbatim), source ('player-discovery').",
        ),
        "DA-MANIFEST-URL-UNAVAILABLE" to DiagnosticCodeInfo(
            category = DiagnosticCategory.SESSION,
            level = DiagnosticLevel.ERROR,
            meaning = "startSession() was called without a manifestUrl and no ads manifest URL could be resolved from the player. context: reason ('disabled': the manifestUrlDiscovery config flag is off, 'unsupported-adapter': the adapter cannot discover one, 'no-ads': the player reported none, 'timeout': still pending after the discovery wait).",
        ),
    )
