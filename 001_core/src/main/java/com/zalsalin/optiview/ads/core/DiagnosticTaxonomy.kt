package com.zalsalin.optiview.ads.core

import com.zalsalin.optiview.ads.core.generated.DIAGNOSTIC_CODES

/** Look up taxonomy metadata for a code; `null` for an unknown code. */
fun getDiagnosticCodeInfo(code: String): DiagnosticCodeInfo? = DIAGNOSTIC_CODES[code]
