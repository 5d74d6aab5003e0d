/*
 * Models a macro as text, empty or unresolved. of maps null to Empty.
 */
package com.zalsalin.optiview.ads.core

/** Resolution state of an asset-parameter macro. */
public sealed class AssetParameterMacroValue {
    public data object Empty : AssetParameterMacroValue()
    public data class Text(val value: String) : AssetParameterMacroValue()
    public data object Unresolved : AssetParameterMacroValue()

    public companion object {
        /**
         * An empty string becomes Text(""), not Empty.
         */
        public fun of(value: String?): AssetParameterMacroValue = if (value == null) Empty else Text(value)
    }
}
