package com.zalsalin.optiview.ads.core

/** Lifetime of a macro value. */
enum class AssetParameterMacroScope { SESSION, BREAK }
