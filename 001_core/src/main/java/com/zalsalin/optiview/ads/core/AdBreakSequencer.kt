/*
 * Turns ad-break facts and player outcomes into lifecycle steps and the next player action,
 * keeping per-break state between calls. beginBreak resets that state, resolves a plan and either
 * opens the break or error-closes it. onOutcome then reacts to player outcomes against the current
 * plan, and private helpers move through assets, successor preparation, optional slates and the
 * chain of following breaks. One transition can close a break and open its chained successor, or
 * skip several empty ones. Slate-skip notices collected along the way are attached to whatever
 * transition is returned. Until beginBreak runs, onOutcome only answers Await.
 */
package com.zalsalin.optiview.ads.core

/**
 * Pure ad-break sequencer: [beginBreak] and [onOutcome] take break and player
 * facts and hand back the lifecycle steps to emit plus the next player action.
 * The break that follows a finished one comes from [chainResolver]; an optional
 * slate resolver decides whether a slate fills a break without playable media
 * or the time after its last asset.
 */
@OptiViewInternalApi
class AdBreakSequencer(
    private val insertionMode: EffectiveInsertionMode,
    private val chainResolver: (String) -> SeqBreak? = { null },
) {
    // Set only through the secondary constructor. While it is null, no slate is ever requested and
    // requestSlateDuration yields null.
    private var slateResolver: ((SeqBreak, SlatePhase) -> SlateFillDecision)? = null
    private var currentBreak: SeqBreak? = null
    // Starts as Empty with a null reason. onOutcome does not consult it before beginBreak, because
    // currentBreak is still null then.
    private var plan: BreakPlan = BreakPlan.Empty(null)
    // Index into OverlayAssets.assetIds. After the last asset ends it is left one past the end
    // until the break advances.
    private var assetIndex = 0
    // Gates adend emission and successor preparation, so an asset that never started gets no
    // adend.
    private var assetStarted = false
    // Remembers the prepared successor so it can be dropped later or handed to a post-break slate.
    private var successorId: String? = null
    // While true, onOutcome reacts only to break or slate outcomes.
    private var slateShown = false
    // Filled by requestSlateDuration and drained into the next returned transition.
    private var pendingNotices = ArrayList<SlateNotStartedNotice>()

    constructor(
        insertionMode: EffectiveInsertionMode,
        chainResolver: (String) -> SeqBreak?,
        slateResolver: ((SeqBreak, SlatePhase) -> SlateFillDecision)?,
    ) : this(insertionMode, chainResolver) {
        // Lets callers supply a slate resolver, which the primary constructor leaves null.
        this.slateResolver = slateResolver
    }

    // Resets all per-break state before resolving, so nothing from an earlier break leaks in. For
    // example, a break with no assets and no slate fill resolves to Empty and is error-closed by
    // failAndAdvance.
    fun beginBreak(brk: SeqBreak): AdBreakTransition {
        currentBreak = brk
        assetIndex = 0
        assetStarted = false
        successorId = null
        slateShown = false
        plan = resolvePlan(brk)
        val steps = mutableListOf<AdBreakStep>()
        val transition = when (val p = plan) {
            is BreakPlan.Empty -> failAndAdvance(brk, steps, buildNoAssetNotices(brk))
            else -> buildBeginTransition(brk, p, steps, emptyList())
        }
        // A fresh list replaces the drained one, so later notices never change a transition
        // already returned.
        if (pendingNotices.isEmpty()) return transition
        val drained = pendingNotices
        pendingNotices = ArrayList()
        return transition.copy(slateNotStarted = drained)
    }

    fun onOutcome(outcome: AdBreakOutcome): AdBreakTransition {
        // Queued slate notices are drained onto whichever transition is returned.
        val brk = currentBreak
        // There is no break before beginBreak or after the chain has ended, so the outcome is
        // ignored.
        val transition = if (brk == null) {
            AdBreakTransition(emptyList(), AdBreakAction.Await)
        } else if (slateShown) {
            // While a slate plays, only the break elapsing or the slate ending or
            // failing advances the break; every other outcome is ignored.
            when (outcome) {
                AdBreakOutcome.BREAK_ELAPSED,
                AdBreakOutcome.SLATE_ELAPSED,
                AdBreakOutcome.SLATE_ERRORED,
                -> advanceBreak(this, mutableListOf())
                else -> AdBreakTransition(emptyList(), AdBreakAction.Await)
            }
        } else {
            when (outcome) {
                AdBreakOutcome.ASSET_STARTED -> {
                    when (val p = plan) {
                        is BreakPlan.OverlayAssets -> {
                            val size = p.assetIds.size
                            // For three assets with the second starting, this emits adbegin with
                            // index 1 and size 3.
                            val fileId = p.assetIds[assetIndex]
                            assetStarted = true
                            AdBreakTransition(
                                steps = listOf(
                                    AdBreakStep("adbegin", brk.id, fileId, assetIndex, size, brk.format),
                                ),
                                action = nextSuccessorAction(brk),
                            )
                        }
                        is BreakPlan.SharedSingle -> {
                            assetStarted = true
                            AdBreakTransition(
                                steps = listOf(
                                    AdBreakStep("adbegin", brk.id, p.assetId, 0, 1, brk.format),
                                ),
                                action = nextSuccessorAction(brk),
                            )
                        }
                        // Other plans contribute no media steps.
                        else -> AdBreakTransition(
                            emptyList(), AdBreakAction.Await,
                        )
                    }
                }
                AdBreakOutcome.ASSET_ENDED -> onAssetFinished(brk, false)
                AdBreakOutcome.ASSET_ERRORED -> onAssetFinished(brk, true)
                // Both outcomes end the whole break, even if assets remain unplayed.
                AdBreakOutcome.BACKDROP_ELAPSED, AdBreakOutcome.BREAK_ELAPSED -> {
                    // Close a still-open asset with an adend, then end the break.
                    val steps = mutableListOf<AdBreakStep>()
                    if (assetStarted) {
                        when (val p = plan) {
                            is BreakPlan.OverlayAssets -> steps.add(
                                AdBreakStep(
                                    "adend", brk.id, p.assetIds[assetIndex], assetIndex,
                                    p.assetIds.size, brk.format,
                                ),
                            )
                            is BreakPlan.SharedSingle -> steps.add(
                                AdBreakStep("adend", brk.id, p.assetId, 0, 1, brk.format),
                            )
                            else -> {}
                        }
                    }
                    advanceBreak(this, steps)
                }
                // Re-evaluates the successor, which may prepare a new one or drop one that is no
                // longer available.
                AdBreakOutcome.SUCCESSOR_CHANGED ->
                    AdBreakTransition(emptyList(), nextSuccessorAction(brk))
                // Slate outcomes with no slate showing are stale and are ignored.
                AdBreakOutcome.SLATE_ELAPSED,
                AdBreakOutcome.SLATE_ERRORED,
                -> AdBreakTransition(emptyList(), AdBreakAction.Await)
            }
        }
        // Notices can also come from plans resolved for chained breaks inside advanceBreak.
        if (pendingNotices.isEmpty()) return transition
        val drained = pendingNotices
        pendingNotices = ArrayList()
        return transition.copy(slateNotStarted = drained)
    }

    // ---- private machinery ----

    private fun resolvePlan(sb: SeqBreak): BreakPlan {
        val computed = computePlan(sb, insertionMode)
        // A break without playable media (an empty plan for lack of assets, or a
        // backdrop with no assets) may be filled by a slate instead.
        val slate = when {
            // Only the NO_ASSETS reason is offered to the slate; other Empty reasons stay empty.
            computed is BreakPlan.Empty && computed.reason == NoPlayableAssetReason.NO_ASSETS ->
                requestSlateDuration(sb, SlatePhase.BEGIN)
            computed is BreakPlan.OverlayBackdrop && sb.assetIds.isEmpty() ->
                requestSlateDuration(sb, SlatePhase.BEGIN)
            else -> null
        }
        // A fill replaces the computed plan entirely, so the break's own media is not played.
        return if (slate != null) BreakPlan.SlateOnly(slate) else computed
    }

    /**
     * Asks the slate resolver for the current break at [phase]: a fill yields its
     * duration, a skip yields `null`. Skips below the minimum duration or not
     * rendered are queued as [SlateNotStartedNotice]s for the next transition.
     */
    private fun requestSlateDuration(sb: SeqBreak, phase: SlatePhase): Double? {
        // With no resolver, the break keeps its computed plan.
        val resolve = slateResolver ?: return null
        return when (val decision = resolve(sb, phase)) {
            is SlateFillDecision.Fill -> decision.durationSec
            is SlateFillDecision.Skip -> {
                // Other skip reasons are dropped without a notice.
                if (decision.reason == SlateSkipReason.BELOW_MIN_DURATION ||
                    decision.reason == SlateSkipReason.NOT_RENDERED
                ) {
                    pendingNotices.add(SlateNotStartedNotice(sb.id, decision.reason, decision.remainingSec))
                }
                null
            }
        }
    }

    // adbreakbegin plus the action for the consumed plan; a slate-only plan also
    // gets an aderror step and marks the slate as shown.
    private fun buildBeginTransition(
        sb: SeqBreak,
        plan: BreakPlan,
        steps: MutableList<AdBreakStep>,
        notices: List<NoPlayableAssetNotice>,
    ): AdBreakTransition {
        // Appended to steps that may already hold aderror and adbreakend steps from earlier breaks
        // in the chain.
        steps.add(AdBreakStep("adbreakbegin", sb.id, null, null, null, sb.format))
        if (plan is BreakPlan.SlateOnly) {
            // No ad plays under a slate, so the break also reports an error right after opening.
            steps.add(AdBreakStep("aderror", sb.id, null, null, null, sb.format))
        }
        val action = when (plan) {
            is BreakPlan.OverlayAssets ->
                AdBreakAction.PlayAsset(plan.assetIds[0], 0, plan.assetIds.size)
            is BreakPlan.OverlayBackdrop -> AdBreakAction.RenderBackdrop
            is BreakPlan.SharedSingle -> AdBreakAction.PlayShared(plan.assetId)
            is BreakPlan.SlateOnly -> {
                slateShown = true
                AdBreakAction.PlaySlate(plan.durationSec, SlateStartReason.NO_AD)
            }
            is BreakPlan.Empty -> AdBreakAction.EndBreak
        }
        // Relies on the plan field already holding this break's plan, which every caller sets
        // first.
        return AdBreakTransition(steps, action, notices + buildNoAssetNotices(sb))
    }

    // A no-playable-asset notice for an empty plan or a slate-only plan.
    private fun buildNoAssetNotices(sb: SeqBreak): List<NoPlayableAssetNotice> {
        // Reads the plan field, not a plan for sb, so the field must be set to sb's plan before
        // the call.
        val reason = when (val p = plan) {
            is BreakPlan.Empty -> p.reason
            is BreakPlan.SlateOnly -> NoPlayableAssetReason.NO_ASSETS
            else -> return emptyList()
        }
        // An Empty plan with no reason, as in the initial state, yields no notice.
        if (reason == null) return emptyList()
        return listOf(
            NoPlayableAssetNotice(sb.id, reason, sb.format, sb.declaredAssetCount),
        )
    }

    // Error-closes a break without playable media, then moves on to the next
    // break of the chain, or ends when there is none.
    private fun failAndAdvance(
        sb: SeqBreak,
        steps: MutableList<AdBreakStep>,
        notices: List<NoPlayableAssetNotice>,
    ): AdBreakTransition {
        // An empty break gets only aderror, with no adbreakbegin or adbreakend.
        steps.add(AdBreakStep("aderror", sb.id, null, null, null, sb.format))
        val next = chainResolver(sb.id)
        if (next == null) {
            currentBreak = null
            return AdBreakTransition(steps, AdBreakAction.EndBreak, notices)
        }
        currentBreak = next
        assetIndex = 0
        assetStarted = false
        successorId = null
        slateShown = false
        val nextPlan = resolvePlan(next)
        plan = nextPlan
        // Recurses through consecutive empty breaks, adding one aderror and notice per break to
        // the same transition.
        if (nextPlan is BreakPlan.Empty) return failAndAdvance(next, steps, notices + buildNoAssetNotices(next))
        return buildBeginTransition(next, nextPlan, steps, notices)
    }

    // While the last asset plays, prepares the successor's first asset, or drops a
    // previously prepared one that is no longer available.
    private fun nextSuccessorAction(sb: SeqBreak): AdBreakAction {
        // Successors are prepared only once the last asset has started.
        if (!isPlayingLastAsset(plan, assetIndex, assetStarted)) return AdBreakAction.Await
        val succ = findFirstPlayableAsset(sb, chainResolver, insertionMode)
        val before = successorId
        // Overwritten on every call, so the stored id always tracks the latest lookup.
        successorId = succ?.first
        if (succ != null) {
            return AdBreakAction.PrepareSuccessor(succ.first, succ.second)
        }
        // The successor prepared earlier is no longer available, so the player is told to release
        // it.
        if (before != null) {
            return AdBreakAction.DropSuccessor(before)
        }
        return AdBreakAction.Await
    }

    // An asset ended or failed: play the next asset if any, else a post-break
    // slate when the resolver fills one, else end the break.
    private fun onAssetFinished(sb: SeqBreak, errored: Boolean): AdBreakTransition {
        val wasStarted = assetStarted
        // Cleared before the steps are built, so a later BREAK_ELAPSED will not emit a second
        // adend.
        assetStarted = false // this instance is done
        if (plan is BreakPlan.SharedSingle) {
            val steps = mutableListOf<AdBreakStep>()
            if (errored) {
                // On an error, aderror precedes adend. The adend is emitted only if the asset had
                // started.
                steps.add(AdBreakStep("aderror", sb.id, (plan as BreakPlan.SharedSingle).assetId, 0, 1, sb.format))
            }
            if (wasStarted) {
                steps.add(AdBreakStep("adend", sb.id, (plan as BreakPlan.SharedSingle).assetId, 0, 1, sb.format))
            }
            val slate = requestSlateDuration(sb, SlatePhase.ADS_ENDED)
            if (slate != null) {
                // The prepared successor's id travels with the slate and is cleared here, so
                // advanceBreak won't act on it.
                val sId = successorId
                successorId = null
                slateShown = true
                return AdBreakTransition(steps, AdBreakAction.PlaySlate(slate, SlateStartReason.ADS_ENDED, sId))
            }
            return advanceBreak(this, steps)
        }
        // Backdrop, slate-only and empty plans have no assets to finish.
        val ov = plan as? BreakPlan.OverlayAssets ?: return AdBreakTransition(emptyList(), AdBreakAction.Await)
        val total = ov.assetIds.size
        val fileId = ov.assetIds[assetIndex]
        val steps = mutableListOf<AdBreakStep>()
        if (errored) {
            steps.add(AdBreakStep("aderror", sb.id, fileId, assetIndex, total, sb.format))
        }
        if (wasStarted) {
            steps.add(AdBreakStep("adend", sb.id, fileId, assetIndex, total, sb.format))
        }
        // With three assets, index 2 ending gives next = 3, which is not below 3, so a post-break
        // slate or advanceBreak follows.
        val next = assetIndex + 1
        assetIndex = next
        if (next < total) {
            return AdBreakTransition(steps, AdBreakAction.PlayAsset(ov.assetIds[next], next, total))
        }
        val slate = requestSlateDuration(sb, SlatePhase.ADS_ENDED)
        if (slate != null) {
            val sId = successorId
            successorId = null
            slateShown = true
            return AdBreakTransition(steps, AdBreakAction.PlaySlate(slate, SlateStartReason.ADS_ENDED, sId))
        }
        return advanceBreak(this, steps)
    }

    // Ends the current break with adbreakend, then begins the next break of the
    // chain in the same transition, or ends when there is none.
    private fun advanceBreak(sequencer: AdBreakSequencer, steps: MutableList<AdBreakStep>): AdBreakTransition {
        val notices = emptyList<NoPlayableAssetNotice>()
        // With no current break, the accumulated steps are returned with EndBreak and no
        // adbreakend.
        val brk = sequencer.currentBreak ?: return AdBreakTransition(steps, AdBreakAction.EndBreak, notices)
        steps.add(AdBreakStep("adbreakend", brk.id, null, null, null, brk.format))
        sequencer.successorId = null
        sequencer.slateShown = false
        // The chain is consulted only after the current break's adbreakend has been recorded.
        val next = sequencer.chainResolver(brk.id)
        if (next == null) {
            sequencer.currentBreak = null
            return AdBreakTransition(steps, AdBreakAction.EndBreak, notices)
        }
        sequencer.currentBreak = next
        sequencer.assetIndex = 0
        sequencer.assetStarted = false
        sequencer.successorId = null
        sequencer.slateShown = false
        val nextPlan = sequencer.resolvePlan(next)
        sequencer.plan = nextPlan
        // An empty successor is error-closed, and the chain continues from there.
        if (nextPlan is BreakPlan.Empty) {
            return sequencer.failAndAdvance(next, steps, notices + sequencer.buildNoAssetNotices(next))
        }
        return sequencer.buildBeginTransition(next, nextPlan, steps, notices)
    }
}

/*
 * Turns a raw Break into a SeqBreak by choosing which variant's assets will play, then maps that
 * SeqBreak to a BreakPlan for the insertion mode. buildSeqBreak fixes the format, asset ids and
 * any no-play reason. computePlan reads only those fields, and the chain walk and the empty-reason
 * check both go through it, so every caller shares one plan decision.
 */
/** Sequences [brk] for [mode], picking the variant whose assets the break will play. */
@OptiViewInternalApi
fun buildSeqBreak(
  brk: Break,
  mode: EffectiveInsertionMode = EffectiveInsertionMode.OVERLAY,
  inputs: VariantSelectionInputs = VariantSelectionInputs(),
): SeqBreak {
  // Counts assets over every variant, not just the chosen one: variants holding 2 and 3 assets
  // give 5 whichever is picked.
  val totalAssets = brk.variants.sumOf { it.assets.size }
  if (brk.variants.isEmpty()) {
    return SeqBreak(brk.id, null, emptyList(), NoPlayableAssetReason.NO_VARIANT, 0)
  }
  // No format gate on the shared-element path: every known break format is accepted there.
  val effective =
    if (mode == EffectiveInsertionMode.SHARED_ELEMENT) {
      inputs.copy(playableFormats = KNOWN_BREAK_FORMATS)
    } else {
      inputs
    }
  val selection = selectVariantDetailed(brk, effective)
  selection.selected?.let { variant ->
    return SeqBreak(brk.id, variant.rawFormat, variant.assets.map { it.id }, null, totalAssets)
  }
  // Fallback when nothing is selected: the device-qualified variant plays only its first asset, so
  // 3 ids shrink to 1.
  val deviceQualified = selection.deviceQualified
  if (deviceQualified != null) {
    return SeqBreak(
      brk.id,
      deviceQualified.rawFormat,
      deviceQualified.assets.map { it.id }.take(1),
      null,
      totalAssets,
    )
  }
  return SeqBreak(brk.id, null, emptyList(), NoPlayableAssetReason.NO_QUALIFYING_VARIANT, totalAssets)
}

/** Maps a sequenced break to its playback plan for the given mode. */
private fun computePlan(seqBreak: SeqBreak, mode: EffectiveInsertionMode): BreakPlan {
  // A reason set during sequencing wins before format or mode are looked at.
  seqBreak.noPlayReason?.let { return BreakPlan.Empty(it) }
  if (mode == EffectiveInsertionMode.SHARED_ELEMENT) {
    return when {
      // lshape_content breaks are skipped on the shared-element path.
      seqBreak.format == "lshape_content" ->
        BreakPlan.Empty(NoPlayableAssetReason.LSHAPE_CONTENT_SKIPPED)
      else ->
        seqBreak.assetIds.firstOrNull()
          ?.let { BreakPlan.SharedSingle(it) }
          ?: BreakPlan.Empty(NoPlayableAssetReason.NO_ASSETS)
    }
  }
  return when {
    // Checked before the asset list, so an lshape_content break with no asset ids still yields a
    // backdrop.
    seqBreak.format == "lshape_content" -> BreakPlan.OverlayBackdrop
    seqBreak.assetIds.isNotEmpty() -> BreakPlan.OverlayAssets(seqBreak.assetIds)
    else -> BreakPlan.Empty(NoPlayableAssetReason.NO_ASSETS)
  }
}

/**
 * Follows [lookup] from the break after [seqBreak] to the first break whose plan is not Empty
 * and returns `(breakId, assetId)` of its first asset. Returns `null` if that plan has no asset,
 * the chain ends, or it loops back to a break already visited.
 */
internal fun findFirstPlayableAsset(
  seqBreak: SeqBreak,
  lookup: (String) -> SeqBreak?,
  mode: EffectiveInsertionMode,
): Pair<String, String>? {
  // Seeded with the start id so a chain that leads back to it stops.
  val visited = mutableSetOf(seqBreak.id)
  // The sequence ends when lookup gives null or an id repeats, and it is lazy, so plans are
  // computed only up to the first non-Empty one; for A→B→C with B Empty, C is returned.
  val (brk, plan) =
    generateSequence(lookup(seqBreak.id)) { brk -> lookup(brk.id) }
      .takeWhile { visited.add(it.id) }
      .map { it to computePlan(it, mode) }
      .firstOrNull { it.second !is BreakPlan.Empty } ?: return null
  // An OverlayBackdrop plan also ends the search, and it yields null because it has no asset.
  return when (plan) {
    is BreakPlan.OverlayAssets -> brk.id to plan.assetIds[0]
    is BreakPlan.SharedSingle -> brk.id to plan.assetId
    else -> null
  }
}

/**
 * Returns why [brk] has nothing to play in [mode], or `null` if it is playable. A break without
 * assets is not reported when the slate fills it.
 */
@OptiViewInternalApi
fun breakPlanEmptyReason(
  brk: SeqBreak,
  mode: EffectiveInsertionMode,
  slateFillsBreak: Boolean = false,
): NoPlayableAssetReason? {
  val reason = (computePlan(brk, mode) as? BreakPlan.Empty)?.reason
  // Only NO_ASSETS is hidden by the slate; other reasons, such as a skipped lshape_content break,
  // are still returned.
  return if (slateFillsBreak && reason == NoPlayableAssetReason.NO_ASSETS) null else reason
}

/** True when the started asset is the last one the plan schedules. */
private fun isPlayingLastAsset(plan: BreakPlan, assetIndex: Int, assetStarted: Boolean): Boolean =
  assetStarted &&
    (plan is BreakPlan.SharedSingle ||
      (plan is BreakPlan.OverlayAssets && assetIndex == plan.assetIds.size - 1))
