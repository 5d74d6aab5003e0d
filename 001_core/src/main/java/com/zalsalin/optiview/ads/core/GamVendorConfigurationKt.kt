/*
 * Reads GAM settings out of a break manifest's loosely typed vendor entries, and checks manifests
 * and ad pods against them. Two private helpers coerce untyped values, keeping only non-blank
 * strings and string-to-string maps, and the parsing functions pass raw values through them.
 * resolveGamVendorConfiguration picks the first gam entry and returns a result with a reason code,
 * while resolveSsbStream separately pulls a stream from that entry's ssai blocks.
 * gamPodIdentityMismatches compares a pod against the resolved session identity, and
 * manifestHasGamAssets scans breaks for gam assets. None of the functions keeps state.
 */
@file:JvmName("GamVendorConfigurationKt")

package com.zalsalin.optiview.ads.core

/**
 * Returns null for non-strings and for strings that are empty or only whitespace, so a value like
 * "  " counts as missing.
 */
private fun asNonBlankString(value: Any?): String? {
  val s = value as? String ?: return null
  return s.takeIf { it.isNotBlank() }
}

private fun asStringMap(value: Any?): Map<String, String>? {
  val raw = value as? Map<*, *> ?: return null
  val out = buildMap {
    for ((k, v) in raw) {
      // Pairs with a non-string key or value are dropped, e.g. {a: "1", b: 2} yields {a: "1"}.
      if (k is String && v is String) put(k, v)
    }
  }
  // An empty map becomes null, so callers see a single absent state.
  return out.takeIf { it.isNotEmpty() }
}

/**
 * Resolves GAM session identity from a [BreakManifest] `vendorConfiguration` entry.
 * Derivation only — never fabricates a missing field.
 */
@OptiViewInternalApi
public fun resolveGamVendorConfiguration(manifest: BreakManifest): GamVendorConfigurationResult {
  val entries = manifest.vendorConfiguration
  val unknown = mutableListOf<String>()
  var gamCount = 0
  var chosen: VendorConfiguration? = null

  // Only the first gam entry is used; later ones are only counted, for duplicateGam.
  for (entry in entries) {
    if (entry.type == "gam") {
      gamCount += 1
      if (chosen == null) chosen = entry
    } else if (entry.type != "external" && !unknown.contains(entry.type)) {
      unknown.add(entry.type)
    }
  }

  // Stays ABSENT when there is no gam entry, but unknownTypes and duplicateGam are still set at
  // the end.
  var result = GamVendorConfigurationResult(
      identity = null,
      reason = GamVendorConfigurationReason.ABSENT,
      unknownTypes = emptyList(),
      duplicateGam = false,
  )

  if (chosen != null) {
    val networkCode = asNonBlankString(chosen.values["networkCode"])
    // Without a network code, neither identity nor ssai is built.
    if (networkCode == null) {
      result = result.copy(reason = GamVendorConfigurationReason.MISSING_NETWORK_CODE)
    } else {
      // The first `ssai` block may override the top-level asset key.
      val ssaiBlock = (chosen.values["ssai"] as? List<*>)?.firstOrNull() as? Map<*, *>
      // A blank override falls back to the top-level key, because blank counts as missing.
      val assetKey =
          asNonBlankString(ssaiBlock?.get("assetKey")) ?: asNonBlankString(chosen.values["assetKey"])
      // ssai does not depend on the custom asset key, so it is kept even when the reason is
      // MISSING_CUSTOM_ASSET_KEY.
      val ssai =
          if (assetKey != null) {
            StitchedStreamVendor(
                chosen.type,
                networkCode,
                assetKey,
                asStringMap(ssaiBlock?.get("assetParameters")),
            )
          } else {
            null
          }
      // The first `sgai` block may override the top-level custom asset key.
      val sgaiBlock = (chosen.values["sgai"] as? List<*>)?.firstOrNull() as? Map<*, *>
      val customAssetKey =
          asNonBlankString(sgaiBlock?.get("customAssetKey"))
              ?: asNonBlankString(chosen.values["customAssetKey"])
      if (customAssetKey == null) {
        result =
            result.copy(
                reason = GamVendorConfigurationReason.MISSING_CUSTOM_ASSET_KEY,
                ssai = ssai,
            )
      } else {
        result =
            result.copy(
                identity = GamSessionIdentity(networkCode, customAssetKey),
                reason = GamVendorConfigurationReason.OK,
                sgaiAssetParameters = asStringMap(sgaiBlock?.get("assetParameters")),
                ssai = ssai,
            )
      }
    }
  }

  // Applied last, so every path, ABSENT included, reports them.
  return result.copy(unknownTypes = unknown, duplicateGam = gamCount > 1)
}

/** Returns the first SSB stream found in the `ssai` blocks of the first GAM vendor entry. */
@OptiViewInternalApi
public fun resolveSsbStream(vendorConfiguration: List<VendorConfiguration>): GamSsbConfiguration? {
  // Needs no network code or asset key; a missing gam entry or a non-list ssai value yields null.
  val ssai =
      vendorConfiguration.firstOrNull { it.type == "gam" }?.values?.get("ssai") as? List<*>
          ?: return null
  for (block in ssai) {
    // Unusable blocks are skipped, so a later block can still supply the stream.
    val obj = block as? Map<*, *> ?: continue
    val ssbObj = obj["ssb"] as? Map<*, *> ?: continue
    val uri = asNonBlankString(ssbObj["uri"]) ?: continue
    val format = asNonBlankString(ssbObj["format"])
    val assetParameters = asStringMap(ssbObj["assetParameters"])
    // drm is passed through without coercion, and its keys are not checked to be strings.
    @Suppress("UNCHECKED_CAST")
    val drm = ssbObj["drm"] as? Map<String, Any?>
    return GamSsbConfiguration(uri = uri, format = format, assetParameters = assetParameters, drm = drm)
  }
  return null
}

/**
 * Compares per-pod GAM asset identity against session identity.
 */
@OptiViewInternalApi
public fun gamPodIdentityMismatches(
    session: GamSessionIdentity,
    assetNetworkCode: String,
    assetCustomAssetKey: String,
): List<GamPodIdentityMismatch> {
  // Each differing field adds one entry with its name, the asset value and then the session value;
  // an empty list means both fields match.
  val mismatches = mutableListOf<GamPodIdentityMismatch>()
  // Exact string equality, so any difference in case or whitespace counts as a mismatch.
  if (assetNetworkCode != session.networkCode) {
    mismatches.add(
        GamPodIdentityMismatch(
            "networkCode",
            assetNetworkCode,
            session.networkCode,
        ),
    )
  }
  if (assetCustomAssetKey != session.customAssetKey) {
    mismatches.add(
        GamPodIdentityMismatch(
            "customAssetKey",
            assetCustomAssetKey,
            session.customAssetKey,
        ),
    )
  }
  return mismatches
}

/** Returns true when any variant asset on the manifest uses `vendor: "gam"`. */
@OptiViewInternalApi
public fun manifestHasGamAssets(manifest: BreakManifest): Boolean {
  val breaks = manifest.breaks
  // Returns at the first gam asset; empty breaks, variants or assets just lead to false.
  if (breaks.isEmpty()) return false
  for (breakEntry in breaks) {
    val variants = breakEntry.variants
    if (variants.isEmpty()) continue
    for (variant in variants) {
      val assets = variant.assets
      if (assets.isEmpty()) continue
      for (asset in assets) {
        if (asset.vendor == "gam") return true
      }
    }
  }
  return false
}
