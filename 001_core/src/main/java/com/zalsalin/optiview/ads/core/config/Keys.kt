package com.zalsalin.optiview.ads.core.config

import com.zalsalin.optiview.ads.core.ManifestSignatureKey
import java.util.Base64

/**
 * Embedded manifest signature keys, base64url-encoded, by key id.
 */
private val embeddedKeyPairs: List<Pair<String /*kid*/, String /*key b64u*/>> = listOf(
    "ads-prod-2026-08"    to  "h6jbWWoz1G1_Osj1wkDJT_I8ZNtLhix1YuMoBP8coNs",
    "ads-staging-2026-08" to "wVszV8cvem7uhwSh06DjzXRN_4p3JBbEhPHlhrkvuNA",
    "ads-dev-2026-08"     to   "bsz__yOAX__YQ_USwfADt8_KoDkc6fxriRVdFHxkmdo"
)

/** Convert embedded pairs into key objects. */
fun embeddedManifestKeys(): List<ManifestSignatureKey> =
    embeddedKeyPairs.map { (kid, pubB64u) ->
        ManifestSignatureKey(
            kid = kid,
            publicKey = Base64.getUrlDecoder().decode(pubB64u)
        )
    }
