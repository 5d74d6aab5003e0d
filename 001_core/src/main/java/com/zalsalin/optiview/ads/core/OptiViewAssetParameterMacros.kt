/*
 * Placeholder tokens for asset parameters, each tagged with a scope. ALL lists every macro in
 * declaration order. SCOPES maps user agent and player size to SESSION and both break-duration
 * forms to BREAK.
 */
package com.zalsalin.optiview.ads.core

object OptiViewAssetParameterMacros {
    /**
     * The escaped \$ stops string templating, so each value is literal text that starts and ends
     * with '$'.
     */
    const val USER_AGENT = "\$OPTIVIEW_USER_AGENT$"
    const val PLAYER_WIDTH = "\$OPTIVIEW_PLAYER_WIDTH$"
    const val PLAYER_HEIGHT = "\$OPTIVIEW_PLAYER_HEIGHT$"
    const val BREAK_DURATION_MS = "\$OPTIVIEW_BREAK_DURATION_MS$"
    const val BREAK_DURATION_SECONDS = "\$OPTIVIEW_BREAK_DURATION_SECONDS$"

    val ALL: List<String> = listOf(
        USER_AGENT,
        PLAYER_WIDTH,
        PLAYER_HEIGHT,
        BREAK_DURATION_MS,
        BREAK_DURATION_SECONDS
    )

    @OptiViewInternalApi
    val SCOPES: Map<String, AssetParameterMacroScope> = mapOf(
        USER_AGENT to AssetParameterMacroScope.SESSION,
        PLAYER_WIDTH to AssetParameterMacroScope.SESSION,
        PLAYER_HEIGHT to AssetParameterMacroScope.SESSION,
        BREAK_DURATION_MS to AssetParameterMacroScope.BREAK,
        BREAK_DURATION_SECONDS to AssetParameterMacroScope.BREAK
    )
}
