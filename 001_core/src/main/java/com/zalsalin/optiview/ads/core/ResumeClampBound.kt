package com.zalsalin.optiview.ads.core

/** Window boundary a resume target was clamped to. */
enum class ResumeClampBound { END, START }
