/*
 * Adapts the starter's push of changed manifest asset parameters into a function value.
 */
package com.zalsalin.optiview.ads.sdk.session

/** Pushes changed manifest asset parameters. */
internal class AssetParameterPusher(
    private val starter: SessionStarter,
) : (Map<String, String>) -> Unit {
    override fun invoke(params: Map<String, String>) =
        starter.pushChangedManifestAssetParameters(params)
}
