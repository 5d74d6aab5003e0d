package com.zalsalin.optiview.ads.core

/**
 * Action to carry out while driving an ad break.
 */
@OptiViewInternalApi
public sealed interface AdBreakAction {

    /** Start asset [assetId] at position [index] of [total] in the break. */
    public data class PlayAsset(
        val assetId: String,
        val index: Int,
        val total: Int,
    ) : AdBreakAction

    /** Start the shared asset [assetId]. */
    public data class PlayShared(val assetId: String) : AdBreakAction

    /**
     * Show the slate for [durationSec] seconds because of [reason].
     *
     * [dropSuccessorId] names a successor to drop along with the slate,
     * or is null when there is none.
     */
    public data class PlaySlate(
        val durationSec: Double,
        val reason: SlateStartReason,
        val dropSuccessorId: String? = null,
    ) : AdBreakAction

    /** Render the backdrop. */
    public data object RenderBackdrop : AdBreakAction

    /** Drop the successor break [breakId]. */
    public data class DropSuccessor(val breakId: String) : AdBreakAction

    /** Prepare asset [assetId] of the successor break [breakId]. */
    public data class PrepareSuccessor(
        val breakId: String,
        val assetId: String,
    ) : AdBreakAction

    /** End the break. */
    public data object EndBreak : AdBreakAction

    /** Nothing to do yet; wait for the next event. */
    public data object Await : AdBreakAction
}
