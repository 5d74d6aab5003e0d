package com.zalsalin.optiview.ads.core

/** Per-ad step of a GAM pod. */
enum class GamPodAdStepType { ADBEGIN, ADEND }
