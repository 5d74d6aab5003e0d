package com.zalsalin.optiview.lens

/** Wire format for events. */
enum class LensFormat { CMCD, JSON }
