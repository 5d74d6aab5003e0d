/*
 * Drives a player state machine and turns two snapshots of player properties into CMCD events and
 * bitrate fields. nextState looks a fact up in TRANSITIONS, checks the current state against that
 * fact's allowed sources and picks the target. The event helpers compare a before and after
 * snapshot and each return at most one CmcdEvent. bitrateKeys turns the selected media tracks'
 * rendition ladders into kbps inner lists keyed by CmcdKey, and requestedBitrate reuses that map
 * to spot bitrate changes. Shared guards such as measured and present drop null, non-finite and
 * negative platform values before any arithmetic.
 */
package com.zalsalin.optiview.lens

/**
 * Includes null, so a fact allowed from ANY also applies when no state has been set yet.
 */
private val ANY: Set<PlayerState?> = setOf<PlayerState?>(
    null, PlayerState.STARTING, PlayerState.PLAYING, PlayerState.SEEKING,
    PlayerState.REBUFFERING, PlayerState.PAUSED, PlayerState.WAITING,
    PlayerState.ENDED, PlayerState.PRELOADING,
)

/**
 * Each fact lists its allowed source states and its target; Seeked carries a second target used
 * when the caller reports paused. Waiting moves only PLAYING to REBUFFERING, and WaitingForInput
 * applies from every state except ENDED.
 */
private val TRANSITIONS: Map<LensPlayerFact, Transition> = mapOf(
    // `play` lifts idle, preloading, ended or a confirmed wait back to starting.
    LensPlayerFact.Play to Transition(
        setOf<PlayerState?>(null, PlayerState.PRELOADING, PlayerState.WAITING, PlayerState.ENDED),
        PlayerState.STARTING,
    ),
    LensPlayerFact.Playing to Transition(ANY, PlayerState.PLAYING),
    LensPlayerFact.Pause to Transition(
        setOf<PlayerState?>(
            PlayerState.STARTING, PlayerState.PLAYING,
            PlayerState.REBUFFERING, PlayerState.SEEKING,
        ),
        PlayerState.PAUSED,
    ),
    LensPlayerFact.Waiting to Transition(setOf<PlayerState?>(PlayerState.PLAYING), PlayerState.REBUFFERING),
    LensPlayerFact.Seeking to Transition(
        setOf<PlayerState?>(
            PlayerState.PLAYING, PlayerState.PAUSED,
            PlayerState.REBUFFERING, PlayerState.ENDED,
        ),
        PlayerState.SEEKING,
    ),
    LensPlayerFact.Seeked to Transition(setOf<PlayerState?>(PlayerState.SEEKING), PlayerState.PLAYING, PlayerState.PAUSED),
    LensPlayerFact.Ended to Transition(ANY, PlayerState.ENDED),
    LensPlayerFact.WaitingForInput to Transition(ANY - PlayerState.ENDED, PlayerState.WAITING),
)

/** Facts that drive the player state machine. */
val TRANSITION_FACTS: Set<LensPlayerFact> = TRANSITIONS.keys

/** The one validity table: the next state after [fact] from [state], or null when invalid. */
fun nextState(
    state: PlayerState?,
    fact: LensPlayerFact,
    paused: Boolean,
): PlayerState? {
    // A fact missing from the table does not drive the machine, so it yields null rather than a
    // state.
    val transition = TRANSITIONS[fact] ?: return null
    // A null state is a valid source only where the table lists null: Play from null gives
    // STARTING, but Pause from null gives null.
    if (state !in transition.from) return null
    // paused only matters for transitions that have an ifPaused target: Seeked from SEEKING gives
    // PAUSED when paused is true and PLAYING otherwise.
    return if (paused && transition.ifPaused != null) transition.ifPaused else transition.to
}

/** Reject null, NaN, infinite or negative player values. */
internal fun measured(value: Double?): Boolean =
    value != null && value.isFinite() && value >= 0

/** Round to the nearest multiple of [step]. */
internal fun rounded(value: Double, step: Long): Long =
    Math.round(value / step) * step

/** Whether [state] is starting, seeking or rebuffering. */
internal fun opensUrgency(state: PlayerState?): Boolean =
    state == PlayerState.STARTING || state == PlayerState.SEEKING ||
        state == PlayerState.REBUFFERING

/** The present elements of a platform list, with nulls dropped. */
internal fun <T> present(list: List<T?>): List<T> = list.filterNotNull()

/**
 * One bounded, printable ASCII token. Control characters become spaces, non-ASCII characters
 * become `?`, and an empty result reads as `unknown`.
 */
internal fun errorCode(code: String): String {
    // Characters below space and DEL become spaces, and those above '~' become '?': "a\tb" reads
    // "a b" and "é" reads "?".
    val clean = code.map { if (it >= ' ' && it != '\u007f') (if (it > '~') '?' else it) else ' ' }.joinToString("")
    val bounded = clean.takeUnits(64)
    // Only an empty input becomes unknown, because control characters turn into spaces rather than
    // vanishing.
    return bounded.ifEmpty { "unknown" }
}

/** Gap tolerated between buffered ranges, in seconds. */
private const val BUFFER_GAP_S = 0.5

private const val MAX_LATENCY_MS = 3.6e6

/**
 * Milliseconds of contiguous buffer ahead of [playhead], bridging gaps up to [BUFFER_GAP_S].
 * Null when no ranges are known.
 */
internal fun bufferAhead(ranges: List<LensTimeRange?>?, playhead: Double): Double? {
    // A null list means the buffer is unknown, while an empty list returns 0.0.
    if (ranges == null) return null
    // Sorting by start lets one pass extend the reach forward without revisiting earlier ranges.
    val valid = present(ranges)
        .filter { measured(it.start) && measured(it.end) && it.end >= it.start }
        .sortedBy { it.start }
    var reach = playhead
    for ((start, end) in valid) {
        // A range counts only if it starts within the gap of the current reach and ends past it.
        // With playhead 10 and ranges [0,12], [12.3,20] and [21,30], the reach goes to 12, then to
        // 20, then stops because 21 > 20.5, giving 10000 ms.
        if (start <= reach + BUFFER_GAP_S && end > reach) reach = end
    }
    // Gives 0 when the playhead sits more than the gap before every range or past all of them.
    return (reach - playhead) * 1000
}

/** Media kinds paired with their CMCD object type token. Text tracks carry no rendition keys. */
internal val MEDIA_KINDS: List<Pair<LensTrackKind, String>> = listOf(
    LensTrackKind.VIDEO to "v",
    LensTrackKind.AUDIO to "a",
    LensTrackKind.MUXED to "av",
    LensTrackKind.TEXT to "c",
)

/** Bits per second to whole kbps, rounded. */
private fun kbps(bps: Long): Long = Math.round(bps / 1000.0)

/** The first selected track of [kind]. */
private fun selectedTrack(
    tracks: List<LensTrack?>?,
    kind: LensTrackKind,
): LensTrack? = tracks?.let { present(it) }?.firstOrNull { it.kind == kind && it.selected }

/** A track's rendition ladder, keeping renditions with a non-negative bitrate. */
private fun renditions(track: LensTrack): List<LensRendition> =
    present(track.renditions.orEmpty()).filter { it.bitrate >= 0 }

/** Bitrate fields in kbps for each selected media track. */
internal fun bitrateKeys(tracks: List<LensTrack?>?): Map<CmcdKey, List<InnerItem>> {
    // Each key holds a list, so video and audio can both add entries under one key, each tagged
    // with its own object type.
    val keys = mutableMapOf<CmcdKey, MutableList<InnerItem>>()
    for ((kind, ot) in MEDIA_KINDS) {
        if (kind == LensTrackKind.TEXT) continue
        // Only the first selected track of each kind contributes.
        val track = selectedTrack(tracks, kind) ?: continue
        val ladder = renditions(track)
        // Ids are matched within the filtered ladder, so a rendition with a negative bitrate never
        // supplies loading or rendered fields.
        val loading = ladder.firstOrNull { it.id == track.loadingRenditionId }
        val rendered = ladder.firstOrNull { it.id == track.renderedRenditionId }
        // A combined-bitrate rendition reports the aggregate fields without an object type.
        val muxed = (loading ?: ladder.firstOrNull())?.combinedBitrate == true
        val rendition = ot.takeUnless { muxed }
        if (loading != null) {
            // kbps rounds half up: 2,499,500 bps gives 2500.
            pushBitrate(keys, if (muxed) CmcdKey.AGGREGATE_BITRATE else CmcdKey.ENCODED_BITRATE, kbps(loading.bitrate), rendition)
        }
        // The rendered rendition's bitrate, unless the bitrate is combined.
        if (rendered != null && !muxed) {
            pushBitrate(keys, CmcdKey.PLAYHEAD_BITRATE, kbps(rendered.bitrate), ot)
        }
        // Top/lowest are published only from an exhaustive ladder.
        if (ladder.isNotEmpty() && track.partialLadder != true) {
            val top = if (muxed) CmcdKey.TOP_AGGREGATE_BITRATE else CmcdKey.TOP_BITRATE
            // With a ladder of 800000 and 3000000 bps, this pushes top 3000 and lowest 800.
            pushBitrate(keys, top, kbps(ladder.maxOf { it.bitrate }), rendition)
            val lowest = if (muxed) CmcdKey.LOWEST_AGGREGATE_BITRATE else CmcdKey.LOWEST_BITRATE
            pushBitrate(keys, lowest, kbps(ladder.minOf { it.bitrate }), rendition)
        }
    }
    // The per-object fields take precedence over their aggregate forms.
    if (keys.containsKey(CmcdKey.ENCODED_BITRATE)) keys.remove(CmcdKey.AGGREGATE_BITRATE)
    // Each pair is resolved on its own, so a muxed track's aggregate entry is discarded whenever
    // another track supplied the per-object key.
    if (keys.containsKey(CmcdKey.TOP_BITRATE)) keys.remove(CmcdKey.TOP_AGGREGATE_BITRATE)
    if (keys.containsKey(CmcdKey.LOWEST_BITRATE)) keys.remove(CmcdKey.LOWEST_AGGREGATE_BITRATE)
    return keys
}

/** The requested-bitrate inner list, whichever field name the source emitted. */
private fun requestedBitrate(tracks: List<LensTrack?>?): List<InnerItem>? {
    // Recomputes the whole map on every call, preferring the per-object field.
    val keys = bitrateKeys(tracks)
    return keys[CmcdKey.ENCODED_BITRATE] ?: keys[CmcdKey.AGGREGATE_BITRATE]
}

/** Effective mute from the explicit flag and volume. Unknown when neither tells. */
private fun effectivelyMuted(properties: LensPlayerProperties): Boolean? {
    val volume = properties.volume
    // An explicit mute or a volume of exactly 0.0 wins, so muted=false with volume 0 still reads
    // as muted.
    if (properties.muted == true || volume == 0.0) return true
    // A null or NaN volume with no flag leaves mute unknown.
    if (properties.muted == false || measured(volume)) return false
    return null
}

/** A bitrate change when the requested-bitrate inner list differs between property sets. */
internal fun bitrateEvent(
    before: LensPlayerProperties,
    after: LensPlayerProperties,
): CmcdEvent? {
    val old = requestedBitrate(before.tracks)
    val new = requestedBitrate(after.tracks)
    // A side with no requested bitrate fires nothing, so the first time a bitrate appears it is
    // not reported as a change.
    return if (old != null && new != null && old != new) CmcdEvent.BITRATE_CHANGE else null
}

/** A mute-bit flip fires mute/unmute. */
internal fun muteEvent(
    before: LensPlayerProperties,
    after: LensPlayerProperties,
): CmcdEvent? {
    val old = effectivelyMuted(before)
    // An unknown state on either side suppresses the event rather than guessing a flip.
    val new = effectivelyMuted(after) ?: return null
    return if (old != null && old != new) {
        if (new) CmcdEvent.MUTE else CmcdEvent.UNMUTE
    } else null
}

/** A playback-rate change through properties maps to pr. Unmeasured values fire nothing. */
internal fun rateEvent(
    before: LensPlayerProperties,
    after: LensPlayerProperties,
): CmcdEvent? {
    val old = before.playbackRate
    val new = after.playbackRate
    // A change from 1.0 to 1.5 fires; a change from null or NaN to 1.0 does not.
    return if (measured(old) && measured(new) && old != new) CmcdEvent.PLAYBACK_RATE_CHANGE else null
}

/** A presentation-mode change emits the player transition either direction. */
internal fun presentationEvent(
    before: LensPlayerProperties,
    after: LensPlayerProperties,
): CmcdEvent? {
    val old = before.presentationMode ?: return null
    val new = after.presentationMode ?: return null
    if (old == new) return null
    // Direction follows the declaration order of LensPresentationMode: a later mode counts as an
    // expand.
    return if (new.ordinal > old.ordinal) CmcdEvent.PLAYER_EXPAND else CmcdEvent.PLAYER_COLLAPSE
}

/** Effective visibility. An active Picture-in-Picture always counts as visible. */
internal fun hidden(
    properties: LensPlayerProperties,
    appHidden: Boolean?,
): Boolean? = when {
    // PIP overrides even an app that reports itself hidden.
    properties.presentationMode == LensPresentationMode.PIP -> false
    // Any hidden signal beats a visible one; null when neither the app nor the properties tell.
    appHidden == true || properties.visibility == LensVisibility.HIDDEN -> true
    appHidden == false || properties.visibility == LensVisibility.VISIBLE -> false
    else -> null
}

/** Append one bitrate field under [key], creating its list on first use. */
private fun pushBitrate(
    keys: MutableMap<CmcdKey, MutableList<InnerItem>>,
    key: CmcdKey,
    value: Long,
    ot: String?,
) {
    keys.getOrPut(key) { mutableListOf() }.add(InnerItem(value, ot))
}
