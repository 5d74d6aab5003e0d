/*
 * Tracks one player session's lifecycle state and turns player input into CMCD reports and key
 * sets. Snapshots arrive through observe, property objects through change, foreground flags
 * through app, and lifecycle facts through apply. Every state change runs through enter, which
 * closes and opens the timers and returns a PLAY_STATE_CHANGE report. All of these update shared
 * fields: the last snapshot and properties, the urgency latch, the stall and startup timers, and
 * the dropped-frame counters. status reads those fields at a given time to build the state keys,
 * and begin must run at each session start to clear the per-session measurements.
 */
package com.zalsalin.optiview.lens

import com.zalsalin.optiview.lens.CmcdEvent.BACKGROUND_CHANGE
import com.zalsalin.optiview.lens.CmcdEvent.ERROR
import com.zalsalin.optiview.lens.CmcdEvent.PLAY_STATE_CHANGE
import com.zalsalin.optiview.lens.CmcdKey.BACKGROUNDED
import com.zalsalin.optiview.lens.CmcdKey.BUFFER_LENGTH
import com.zalsalin.optiview.lens.CmcdKey.BUFFER_STARVATION
import com.zalsalin.optiview.lens.CmcdKey.BUFFER_STARVATION_ABSOLUTE
import com.zalsalin.optiview.lens.CmcdKey.BUFFER_STARVATION_DURATION
import com.zalsalin.optiview.lens.CmcdKey.BUFFER_STARVATION_DURATION_ABSOLUTE
import com.zalsalin.optiview.lens.CmcdKey.ERROR_CODES
import com.zalsalin.optiview.lens.CmcdKey.LATENCY
import com.zalsalin.optiview.lens.CmcdKey.MEASURED_THROUGHPUT
import com.zalsalin.optiview.lens.CmcdKey.MEDIA_START_DELAY
import com.zalsalin.optiview.lens.CmcdKey.NON_RENDERED
import com.zalsalin.optiview.lens.CmcdKey.PLAYBACK_RATE
import com.zalsalin.optiview.lens.CmcdKey.PLAYHEAD_TIME
import com.zalsalin.optiview.lens.CmcdKey.STARTUP
import com.zalsalin.optiview.lens.CmcdKey.TARGET_BUFFER_LENGTH
import com.zalsalin.optiview.lens.LensPresentationMode.PIP
import com.zalsalin.optiview.lens.PlayerState.ENDED
import com.zalsalin.optiview.lens.PlayerState.FATAL
import com.zalsalin.optiview.lens.PlayerState.PAUSED
import com.zalsalin.optiview.lens.PlayerState.PLAYING
import com.zalsalin.optiview.lens.PlayerState.PRELOADING
import com.zalsalin.optiview.lens.PlayerState.REBUFFERING
import com.zalsalin.optiview.lens.PlayerState.STARTING
import com.zalsalin.optiview.lens.StreamType.LIVE
import com.zalsalin.optiview.lens.StreamType.LOW_LATENCY_LIVE
import com.zalsalin.optiview.lens.StreamType.VOD

/**
 * The CMCD playback state machine and its running tallies (starvation time,
 * startup delay, dropped frames), turning player snapshots and transport facts
 * into the reports CMCD needs. The clock is supplied by the caller as [now].
 */
internal class Playback(private val now: () -> Long) {

    /** The most recent lifecycle state, or null before any state is entered. */
    var state: PlayerState? = null
        private set

    // -- Inputs -------------------------------------------------------------

    /** The properties last reported for the current source. */
    private var properties = LensPlayerProperties.Builder().build()

    /** Latest app foreground state, as forwarded through [app]. */
    private var appHidden: Boolean? = null

    // -- Visibility event sampling -----------------------------------------

    private var wasHidden: Boolean? = null

    // -- State measurement --------------------------------------------------

    private var snapshot: LensPlayerSnapshot? = null

    /** When [snapshot] was read, so playhead keys can be extrapolated. */
    private var snapshotAt = 0L
    /**
     * Clock time at which STARTING was last entered; begin clears it, and it stays set so the
     * first PLAYING afterwards can report the delay.
     */
    private var startupFrom: Long? = null
    /**
     * Set once the start delay has been reported, or once a pause ends startup, so
     * MEDIA_START_DELAY appears at most once per session.
     */
    private var startupReported = false
    /**
     * Clock time when the current REBUFFERING began; null outside a stall, so status can add the
     * stall still in progress.
     */
    private var rebufferFrom: Long? = null
    /**
     * Number of REBUFFERING entries this session; enter only enters a state that differs from the
     * current one, so a repeated fact does not count twice.
     */
    private var starvations = 0L
    /**
     * Total length of completed stalls, in clock units; the current stall is added only when enter
     * leaves REBUFFERING.
     */
    private var starvedMs = 0L

    /**
     * Whether the startup phase is urgent: set when a state that opens urgency
     * is entered, and cleared once the buffer is stable. [urgentSpent] keeps it
     * cleared for the rest of that phase.
     */
    private var urgent = false
    /**
     * Reset to false whenever enter opens urgency, so each new urgent phase can raise the latch
     * again.
     */
    private var urgentSpent = false

    // -- Dropped frames --------------------------------------------------------

    /** Last reading of the player's dropped-frame counter. */
    private var droppedLast: Long? = null

    /** Counter totals carried over from before a counter reset (a reading below the last one). */
    private var droppedOffset = 0L

    /** Dropped frames already counted when the session started; subtracted from the total. */
    private var droppedBase = 0L

    /** Whether [droppedBase] is to be taken from the next reading, after a [handover]. */
    private var droppedRebase = false

    // -- Ingestion ---------------------------------------------------------

    /** A fresh player reading; updates the dropped-frame tally and the urgency. */
    fun observe(snapshot: LensPlayerSnapshot?) {
        // A null reading keeps the previous snapshot and its timestamp, so extrapolation continues
        // from the older reading.
        if (snapshot == null) return
        this.snapshot = snapshot
        snapshotAt = now()
        val dropped = snapshot.droppedFrames
        // Null or negative counts are ignored and droppedLast stays as it was.
        if (dropped != null && dropped >= 0) {
            val last = droppedLast
            // After handover droppedLast is null, so the first reading only becomes the base and
            // no reset check is needed.
            if (droppedRebase) {
                droppedRebase = false
                droppedBase = dropped
            } else if (last != null && dropped < last) {
                // The counter started over: keep what it had counted so far.
                droppedOffset += last
            }
            // Example: readings 50 then 10 add 50 to droppedOffset, and the total becomes 60 minus
            // droppedBase.
            droppedLast = dropped
        }
        // Buffer stability is derived from the snapshot, so urgency is settled only after the new
        // snapshot is stored.
        settleUrgency()
    }

    /** The player was handed a new source. */
    fun newSource(properties: LensPlayerProperties) = reset(properties)

    /** Takes over the given properties and samples the initial visibility. */
    fun reset(properties: LensPlayerProperties) {
        this.properties = properties
        // Called only to record wasHidden for the new source; the returned event is discarded, so
        // no background report is emitted here.
        visibilityEvent()
    }

    /**
     * Begins tracking a session. A late attach that finds the player already
     * ended, playing or paused past the start enters that state; otherwise
     * autoplay opens STARTING, else the session may open PRELOADING.
     */
    fun begin(source: LensPlayerSource, lateAttach: Boolean): List<PlaybackReport> {
        // The dropped-frame counters are left alone here; enter sets the base when the first state
        // of the session is entered.
        state = null
        startupFrom = null
        startupReported = false
        rebufferFrom = null; starvations = 0L; starvedMs = 0L
        urgent = false; urgentSpent = false
        val snapshot = snapshot
        // ended is checked before paused, so an ended player that also reports paused is treated
        // as ENDED.
        if (lateAttach && snapshot != null) {
            if (snapshot.ended) return enter(ENDED)
            if (!snapshot.paused) return enter(PLAYING)
            // A paused player at time zero, or with an unmeasured time, falls through to the
            // autoplay choice.
            if (snapshot.currentTime.measured() && snapshot.currentTime > 0.0) {
                return enter(PAUSED)
            }
        }
        // A null autoplay counts as false; on a fresh attach only a declared hasMediaData can open
        // PRELOADING, because snapshot buffers count only for a late attach.
        return if (source.autoplay == true) enter(STARTING) else preloading(lateAttach)
    }

    /** A lifecycle transition: run the hold check first, then the state machine. */
    fun apply(fact: LensPlayerFact) = buildList {
        // FATAL absorbs every later fact, so nothing is reported after it.
        if (state == FATAL) return@buildList
        // Play and Playing skip the hold check, so they are never preceded by PRELOADING.
        if (fact != LensPlayerFact.Play && fact != LensPlayerFact.Playing) {
            // preloading does nothing once any state has been entered.
            addAll(preloading())
        }
        addAll(transition(fact))
    }

    private fun transition(fact: LensPlayerFact): List<PlaybackReport> {
        // Errors bypass nextState, and the error report carries the state as it was before the
        // failure.
        if (fact is LensPlayerFact.Error) {
            val error = PlaybackReport(
                ERROR, state,
                mapOf(ERROR_CODES to listOf(errorCode(fact.code))),
            )
            // For a fatal error the ERROR report comes first, then the change to FATAL.
            return if (fact.fatal) listOf(error) + enter(FATAL) else listOf(error)
        }
        // A null result from nextState means the fact causes no transition; without a snapshot the
        // player is taken as not paused.
        val next = nextState(state, fact, snapshot?.paused ?: false) ?: return emptyList()
        return enter(next)
    }

    /** Applies a new property object and emits the reports for what changed. */
    fun change(next: LensPlayerProperties) = buildList {
        val before = properties
        // Properties are replaced before settleUrgency and preloading run, so both judge the new
        // values.
        properties = next
        settleUrgency()
        addAll(preloading())
        // All five builders are evaluated even when some return null, so visibilityEvent always
        // updates wasHidden. The events keep this order: bitrate, mute, rate (only while PLAYING),
        // background, then presentation.
        val events = listOfNotNull(
            bitrateEvent(before, next),
            muteEvent(before, next),
            if (state == PLAYING) rateEvent(before, next) else null,
            visibilityEvent(),
            presentationEvent(before, next),
        )
        addAll(events.map { PlaybackReport(it, state) })
    }

    /** The app's foreground state changed. */
    fun app(hidden: Boolean) = buildList {
        // The visibility flip is judged with the new app flag combined with the current
        // properties.
        appHidden = hidden
        addAll(listOfNotNull(visibilityEvent()).map { PlaybackReport(it, state) })
    }

    /** The effective hidden state, or null when it is unknown. */
    fun isHidden(): Boolean? = hidden(properties, appHidden)

    /** PLAYING or picture-in-picture: the periods worth polling. */
    fun keepsBeating(): Boolean = state == PLAYING || properties.presentationMode == PIP

    // -- Stream type ---------------------------------------------------------

    /** The source's stream type; null when live-ness is unstated. */
    fun streamType(): StreamType? = when (properties.live) {
        // A live source whose lowLatency is null or false is plain LIVE.
        true -> if (properties.lowLatency == true) LOW_LATENCY_LIVE else LIVE
        false -> VOD
        null -> null
    }

    // -- Capabilities --------------------------------------------------------

    /** Capabilities reported for the current track, falling back to the platform's. */
    fun capabilities(): LensPlayerCapabilities {
        // The platform capabilities are read on every call, even when the snapshot supplies both
        // fields.
        val fallback = PlatformCapabilities.current()
        val snapshot = snapshot ?: return fallback
        val reported = snapshot.capabilities ?: return fallback
        // Each field is merged on its own: a reported value wins, and a missing one falls back to
        // the platform value.
        return LensPlayerCapabilities.Builder()
            .dolbyVision(reported.dolbyVision ?: fallback.dolbyVision)
            .dolbyAudioCodecs(reported.dolbyAudioCodecs?.present() ?: fallback.dolbyAudioCodecs)
            .build()
    }

    // -- State keys ------------------------------------------------------------

    /** The CMCD state keys as judged against [state] at time [at]. */
    fun status(state: PlayerState?, at: Long): Map<CmcdKey, Any> {
        // Insertion order follows the helper order, and keys put later replace earlier ones with
        // the same name.
        val keys = LinkedHashMap<CmcdKey, Any>()
        keys.putAll(playheadKeys(state, at))
        keys.putAll(rateKeys(state))
        keys.putAll(bufferKeys(state, at))
        keys.putAll(bitrateKeys(properties.tracks))
        keys.putAll(throughputKeys())
        keys.putAll(droppedFrameKeys())
        // BACKGROUNDED and NON_RENDERED are added only when true; false or unknown leaves them
        // out.
        if (hidden(properties, appHidden) == true) {
            keys[BACKGROUNDED] = true
        }
        if (properties.nonRendered == true) {
            keys[NON_RENDERED] = true
        }
        return keys
    }

    /** The declared playback rate, or 1 when it is missing or not measurable. */
    private fun playbackRate(): Double = properties.playbackRate?.takeIf { it.measured() } ?: 1.0

    /**
     * The playhead, extrapolated from the last snapshot while playing. Live
     * sources with a wall-clock playhead report it in epoch milliseconds, with
     * the latency behind [at] when it lies within an hour.
     */
    private fun playheadKeys(state: PlayerState?, at: Long): Map<CmcdKey, Any> {
        val snapshot = snapshot ?: return emptyMap()
        val moving = state == PLAYING && !snapshot.paused
        // Extrapolation applies only while PLAYING with an unpaused snapshot. Example: 2000 clock
        // units since the snapshot at rate 1.5 gives 3000; with currentTime 10.0 the playhead
        // becomes 13000.
        val elapsed = if (moving) maxOf(at - snapshotAt, 0L) * playbackRate() else 0.0
        val dateTime = snapshot.playheadDateTime
        // This wall-clock branch needs live == true and a non-negative date time; otherwise the
        // media time from currentTime is used.
        if (properties.live == true && dateTime != null && dateTime >= 0) {
            val playhead = dateTime + elapsed
            val latency = at - playhead
            val keys = mutableMapOf<CmcdKey, Any>(PLAYHEAD_TIME to Math.round(playhead))
            // Example: a playhead of 100000 read at 104000 gives LATENCY 4000. A negative latency,
            // or one above 3600000, is left out while PLAYHEAD_TIME is still sent.
            if (latency >= 0.0 && latency <= MAX_LATENCY_MS) keys[LATENCY] = Math.round(latency)
            return keys
        }
        // With no measured media time, PLAYHEAD_TIME is omitted.
        if (!snapshot.currentTime.measured()) return emptyMap()
        return mapOf(PLAYHEAD_TIME to Math.round(snapshot.currentTime * 1000 + elapsed))
    }

    /** Rate 0 when not playing; otherwise the rate rounded to three decimals, omitted at 1. */
    private fun rateKeys(state: PlayerState?): Map<CmcdKey, Any> {
        // Every state other than PLAYING, including null, reports rate 0.
        if (state != PLAYING) return mapOf(PLAYBACK_RATE to 0L)
        val rate = playbackRate()
        // Example: 1.23456 becomes round(1234.56) = 1235, which is 1.235; exactly 1.0 is omitted.
        return if (rate == 1.0) emptyMap()
        else mapOf(PLAYBACK_RATE to Math.round(rate * 1000) / 1000.0)
    }

    /** Startup, starvation, buffer length and target buffer keys. */
    private fun bufferKeys(state: PlayerState?, at: Long): Map<CmcdKey, Any> {
        val keys = LinkedHashMap<CmcdKey, Any>()
        val bl = bufferLength()
        if (startupUrgent(state)) keys[STARTUP] = true
        if (state == REBUFFERING) keys[BUFFER_STARVATION] = true
        if (starvations > 0L) {
            keys[BUFFER_STARVATION_ABSOLUTE] = listOf(InnerItem(starvations))
        }
        // Includes the stall still in progress.
        val starved = starvedMs + (rebufferFrom?.let { at - it } ?: 0L)
        if (starved > 0L) {
            keys[BUFFER_STARVATION_DURATION_ABSOLUTE] = listOf(InnerItem(starved))
        }
        if (bl != null) keys[BUFFER_LENGTH] = bl
        val target = properties.targetBuffer
        if (target != null && target.measured()) {
            // The target is scaled by 1000, the same scale bufferIsStable uses to compare it
            // against buffer lengths.
            keys[TARGET_BUFFER_LENGTH] = listOf(InnerItem((target * 1000).rounded(100)))
        }
        return keys
    }

    /** The measured throughput in kbps, when the player reports it. */
    private fun throughputKeys(): Map<CmcdKey, Any> {
        val throughput = snapshot?.measuredThroughput
        // Negative readings are treated as missing, and the value is divided by 1000 before
        // rounding.
        if (throughput != null && throughput >= 0) {
            return mapOf(MEASURED_THROUGHPUT to listOf(InnerItem((throughput / 1000.0).rounded(100))))
        }
        return emptyMap()
    }

    /** The dropped-frame total, only once the player has reported a count. */
    private fun droppedFrameKeys(): Map<CmcdKey, Any> = droppedLast
        ?.let { mapOf(CmcdKey.DROPPED_FRAMES_ABSOLUTE to droppedSoFar()) }
        ?: emptyMap()

    /** Frames dropped during this session: carried-over and current counts, less the base. */
    private fun droppedSoFar() = maxOf(droppedOffset + (droppedLast ?: 0L) - droppedBase, 0L)

    // -- Handover --------------------------------------------------------------

    /**
     * Keeps the dropped frames counted so far and takes the next reading as the
     * new base, for a counter that starts over.
     */
    fun handover() {
        // Example: offset 0, last 80 and base 20 give offset 60. If the next reading is 5 it
        // becomes the base, and a later reading of 12 yields 60 + 12 - 5 = 67.
        droppedOffset = droppedSoFar()
        droppedBase = 0L
        droppedLast = null
        droppedRebase = true
    }

    // -- Derived state keys ------------------------------------------------------

    /**
     * The buffer ahead of the playhead: a single value from a range set without
     * a kind, else one value per media kind; null when nothing is measurable.
     */
    private fun bufferLength(): List<InnerItem>? {
        val snapshot = snapshot ?: return null
        val playhead = snapshot.currentTime
        if (!playhead.measured()) return null
        val buffered = snapshot.buffered ?: return null
        val entries = buffered.present()
        // An entry without a kind takes precedence; if its ranges give no value ahead, the result
        // is null without trying the per-kind entries.
        entries.firstOrNull { it.kind == null }
            ?.let { muxed ->
                val ahead = muxed.ranges.bufferAhead(playhead) ?: return null
                return listOf(InnerItem(ahead.rounded(100)))
            }
        // Each MEDIA_KINDS pair supplies the kind to match and the second value stored in the
        // item; kinds with nothing measurable are skipped, and an empty list becomes null.
        return MEDIA_KINDS.mapNotNull { (kind, ot) ->
            val ahead = entries.firstOrNull { it.kind == kind }?.ranges.bufferAhead(playhead)
            ahead?.let { InnerItem(it.rounded(100), ot) }
        }.takeIf { it.isNotEmpty() }
    }

    /** The urgency latch while buffer stability is known, else whether [state] opens urgency. */
    private fun startupUrgent(state: PlayerState?): Boolean =
        if (bufferIsStable() != null) urgent else opensUrgency(state)

    /**
     * The declared buffer stability, else whether every buffer length reaches
     * the target buffer; null when neither can be judged.
     */
    private fun bufferIsStable(): Boolean? {
        // A declared bufferStable overrides any measurement.
        properties.bufferStable?.let { return it }
        val bl = bufferLength()
        val target = properties.targetBuffer
        return if (bl != null && target != null && target.measured())
            // Example: a target of 10 gives 10000; lengths of 12000 and 8000 give false, because
            // every length must reach it.
            bl.all { it.value >= target * 1000 } else null
    }

    /** Enters PRELOADING when no state has been entered yet and media is held. */
    private fun preloading(snapshotCounts: Boolean = true): List<PlaybackReport> =
        if (state == null && holdsMedia(snapshotCounts)) enter(PRELOADING) else emptyList()

    /**
     * Whether media is held: the declared fact, else, when [snapshotCounts],
     * whether the snapshot buffers any non-empty range.
     */
    private fun holdsMedia(snapshotCounts: Boolean): Boolean {
        // A declared hasMediaData wins, even when it is false and the snapshot holds buffered
        // ranges.
        properties.hasMediaData?.let { return it }
        if (!snapshotCounts) return false
        val ranges = snapshot?.buffered?.present() ?: emptyList()
        return ranges.any {
            // A range counts only when both ends are measured and the end lies after the start.
            it.ranges.present().any { r -> r.start.measured() && r.end.measured() && r.end > r.start }
        }
    }

    /**
     * Clears urgency once the buffer is stable, or raises it while the buffer is
     * not, if this phase opens urgency and has not spent it.
     */
    private fun settleUrgency() {
        // When stability is unknown (null), the latch is left unchanged.
        val stable = bufferIsStable()
        if (stable == true && urgent) {
            urgent = false
            urgentSpent = true
        } else if (stable == false && !urgent && !urgentSpent && opensUrgency(state)) {
            urgent = true
        }
    }

    /** A background event on flip; the current flag is tracked regardless. */
    private fun visibilityEvent(): CmcdEvent? {
        // An unknown hidden state neither emits an event nor updates wasHidden.
        val hidden = hidden(properties, appHidden) ?: return null
        // The first known sample only records the flag, so no event is emitted without a prior
        // value.
        val flipped = wasHidden != null && hidden != wasHidden
        wasHidden = hidden
        return BACKGROUND_CHANGE.takeIf { flipped }
    }

    // -- State machine -------------------------------------------------------------

    /** Closes the current state's measurements and opens the next, emitting the transition. */
    private fun enter(next: PlayerState): List<PlaybackReport> {
        val previous = state
        // Re-entering the current state emits nothing and leaves every timer and counter
        // untouched.
        if (next == previous) return emptyList()
        val at = now()

        val stateKeys = mutableMapOf<CmcdKey, Any>()

        // The first state of a session: frames dropped before it are not counted.
        if (previous == null) {
            // The base is set to the whole counter seen so far, so the session's dropped-frame
            // total starts at zero.
            droppedRebase = false
            droppedBase = droppedOffset + (droppedLast ?: 0L)
        }

        // Close the stall that just ended.
        val rebufferStart = rebufferFrom
        // Only a stall that actually opened is closed; its length is both added to the total and
        // reported on this transition.
        if (previous == REBUFFERING && rebufferStart != null) {
            val stopped = at - rebufferStart
            starvedMs += stopped
            rebufferFrom = null
            stateKeys[BUFFER_STARVATION] = true
            stateKeys[BUFFER_STARVATION_DURATION] = listOf(InnerItem(stopped))
        }

        // Open the measurements that begin.
        when (next) {
            // Each stall entry counts once and records its start for the in-progress duration.
            REBUFFERING -> { starvations++; rebufferFrom = at }
            STARTING -> startupFrom = at
            // A pause during startup ends the startup measurement.
            PAUSED -> if (startupFrom != null) startupReported = true
            else -> {}
        }
        // Urgency opens unless the buffer is known to be stable; an unknown stability counts as
        // urgent.
        if (opensUrgency(next)) {
            urgent = bufferIsStable() != true
            urgentSpent = false
        }

        // The media start delay is reported on the first PLAYING after startup.
        val startup = startupFrom
        // Example: STARTING at 1000 and PLAYING at 1800 report MEDIA_START_DELAY 800, once.
        if (next == PLAYING && !startupReported && startup != null) {
            stateKeys[MEDIA_START_DELAY] = at - startup
            startupReported = true
        }

        // The state is stored only after the keys are built; the report carries the new state and
        // attaches keys only when some were added.
        state = next
        return listOf(
            PlaybackReport(
                PLAY_STATE_CHANGE,
                next,
                stateKeys.takeIf { it.isNotEmpty() },
            ),
        )
    }
}

/*
 * Drives a player state machine and turns two snapshots of player properties into CMCD events and
 * bitrate fields. nextState looks a fact up in TRANSITIONS, checks the current state against that
 * fact's allowed sources and picks the target. The event helpers compare a before and after
 * snapshot and each return at most one CmcdEvent. bitrateKeys turns the selected media tracks'
 * rendition ladders into kbps inner lists keyed by CmcdKey, and requestedBitrate reuses that map
 * to spot bitrate changes. Shared guards such as measured and present drop null, non-finite and
 * negative platform values before any arithmetic.
 */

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
internal fun Double?.measured(): Boolean =
    this != null && isFinite() && this >= 0

/** Round to the nearest multiple of [step]. */
internal fun Double.rounded(step: Long): Long =
    Math.round(this / step) * step

/** Whether [state] is starting, seeking or rebuffering. */
internal fun opensUrgency(state: PlayerState?): Boolean =
    state == PlayerState.STARTING || state == PlayerState.SEEKING ||
        state == PlayerState.REBUFFERING

/** The present elements of a platform list, with nulls dropped. */
internal fun <T> List<T?>.present(): List<T> = filterNotNull()

/**
 * One bounded, printable ASCII token. Control characters become spaces, non-ASCII characters
 * become `?`, and an empty result reads as `unknown`.
 */
internal fun errorCode(code: String): String {
    // Characters below space and DEL become spaces, and those above '~' become '?': "a\tb" reads
    // "a b" and "é" reads "?".
    val clean = code.map { if (it >= ' ' && it != '\u007f') (if (it > '~') '?' else it) else ' ' }.joinToString("")
    val bounded = takeUnits(clean, 64)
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
internal fun List<LensTimeRange?>?.bufferAhead(playhead: Double): Double? {
    // A null list means the buffer is unknown, while an empty list returns 0.0.
    val ranges = this ?: return null
    // Sorting by start lets one pass extend the reach forward without revisiting earlier ranges.
    val valid = ranges.present()
        .filter { it.start.measured() && it.end.measured() && it.end >= it.start }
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
): LensTrack? = tracks?.present()?.firstOrNull { it.kind == kind && it.selected }

/** A track's rendition ladder, keeping renditions with a non-negative bitrate. */
private fun renditions(track: LensTrack): List<LensRendition> =
    track.renditions.orEmpty().present().filter { it.bitrate >= 0 }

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
    if (properties.muted == false || volume.measured()) return false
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
    return if (old.measured() && new.measured() && old != new) CmcdEvent.PLAYBACK_RATE_CHANGE else null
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
