package com.zalsalin.optiview.ads.core

internal const val OPTIVIEW_MACRO_PREFIX: String = "${'$'}OPTIVIEW_"

/**
 * Expands macros in every parameter value.
 *
 * Values containing `&` are handled segment by segment: a segment whose macro resolves to nothing
 * is dropped while its neighbours stay intact.
 */
@OptiViewInternalApi
public fun applyAssetParameterMacros(
    params: Map<String, String>?,
    macros: Map<String, () -> AssetParameterMacroValue?>,
): AppliedAssetParameters {
    val rawParams = params ?: emptyMap()
    val resolved = LinkedHashMap<String, String>()
    val unresolved = mutableListOf<UnresolvedAssetParameterMacro>()
    val omitted = mutableListOf<OmittedAssetParameter>()

    for (key in rawParams.keys.sorted()) {
        val raw = rawParams.getValue(key)
        if ('&' !in raw) {
            val expansion = expandMacros(raw, macros)
            val omittedMacro = expansion.omittedMacro
            if (omittedMacro == null) {
                resolved[key] = expansion.text
                unresolved += expansion.unresolved.map { UnresolvedAssetParameterMacro(key, it) }
            } else {
                omitted += OmittedAssetParameter(key, omittedMacro)
            }
            continue
        }

        // An omitted macro drops only its own segment; the other segments are kept.
        val keptSegments = mutableListOf<String>()
        val unresolvedForKey = mutableListOf<String>()
        val seenForKey = mutableSetOf<String>()
        val omittedForKey = mutableListOf<Pair<String, String>>()
        raw.split('&').forEach { segment ->
            val expansion = expandMacros(segment, macros)
            val omittedMacro = expansion.omittedMacro
            if (omittedMacro != null) {
                omittedForKey += omittedMacro to segment
                return@forEach
            }
            keptSegments += expansion.text
            expansion.unresolved.forEach { token ->
                if (seenForKey.add(token)) unresolvedForKey += token
            }
        }

        val values = keptSegments.takeIf { it.isNotEmpty() }?.joinToString("&")
        if (values != null) {
            resolved[key] = values
        }
        omitted += omittedForKey.map { (macro, segment) -> OmittedAssetParameter(key, macro, segment) }
        unresolved += unresolvedForKey.map { UnresolvedAssetParameterMacro(key, it) }
    }

    return AppliedAssetParameters(
        params = resolved.takeIf { it.isNotEmpty() },
        unresolved = unresolved,
        omitted = omitted,
    )
}

// Expands every `$NAME$` macro in one string. A macro whose value is empty stops the
// expansion and is returned as the omitted macro, with no text.
private fun expandMacros(
    value: String,
    macros: Map<String, () -> AssetParameterMacroValue?>,
): MacroExpansion {
    val text = StringBuilder()
    val unresolved = mutableListOf<String>()
    val seen = mutableSetOf<String>()
    var index = 0

    while (index < value.length) {
        val start = value.indexOf('$', startIndex = index)
        if (start == -1) {
            text.append(value, index, value.length)
            break
        }

        text.append(value, index, start)
        var end = start + 1
        while (end < value.length && (value[end] in 'A'..'Z' || value[end] in 'a'..'z' || value[end] in '0'..'9' || value[end] == '_')) {
            end++
        }

        val macro = if (end > start + 1 && end < value.length && value[end] == '$') {
            value.substring(start, end + 1)
        } else {
            null
        }
        if (macro == null) {
            text.append('$')
            index = start + 1
            continue
        }

        when (val macroValue = macros[macro]?.invoke() ?: AssetParameterMacroValue.Unresolved) {
            is AssetParameterMacroValue.Text -> {
                if (macroValue.value.isEmpty()) return MacroExpansion("", macro, emptyList())
                text.append(macroValue.value)
            }
            AssetParameterMacroValue.Empty -> return MacroExpansion("", macro, emptyList())
            AssetParameterMacroValue.Unresolved -> {
                // Unresolved macros stay in the text; only OptiView or known macros are reported.
                text.append(macro)
                if ((macro.startsWith(OPTIVIEW_MACRO_PREFIX) || macro in macros) && seen.add(macro)) {
                    unresolved += macro
                }
            }
        }
        index = start + macro.length
    }

    return MacroExpansion(text.toString(), null, unresolved)
}

/** Appends the sorted, URI-encoded parameters to the URL's query, before any fragment. */
@OptiViewInternalApi
public fun appendQueryParameters(url: String, params: Map<String, String>?): String {
    val parameters = params ?: emptyMap()
    val keys = parameters.keys.sorted()
    if (keys.isEmpty() || url.startsWith("data:", ignoreCase = true)) return url

    val query = keys.joinToString("&") { key ->
        "${encodeUriComponent(key)}=${encodeUriComponent(parameters.getValue(key))}"
    }
    val fragmentStart = url.indexOf('#')
    val withoutFragment = if (fragmentStart == -1) url else url.substring(0, fragmentStart)
    val fragment = if (fragmentStart == -1) "" else url.substring(fragmentStart)
    val separator = when {
        '?' !in withoutFragment -> "?"
        withoutFragment.endsWith("?") || withoutFragment.endsWith("&") -> ""
        else -> "&"
    }
    return "$withoutFragment$separator$query$fragment"
}

// Matches JavaScript's encodeURIComponent byte set.
public fun encodeUriComponent(value: String): String = buildString(value.length) {
    value.toByteArray(Charsets.UTF_8).forEach { byte ->
        val candidate = byte.toInt().toChar()
        if (candidate in '0'..'9' || candidate in 'A'..'Z' || candidate in 'a'..'z' || byte.toInt() < 128 && candidate in "-_.!~*'()") {
            append(candidate)
        } else {
            val unsigned = byte.toInt() and 0xFF
            append('%')
            append("0123456789ABCDEF"[unsigned shr 4])
            append("0123456789ABCDEF"[unsigned and 0xF])
        }
    }
}

/** Macro name, including its `$` delimiters, to a lazy value provider. */
@OptiViewInternalApi
public typealias AssetParameterMacroTable = Map<String, () -> AssetParameterMacroValue>

/** One expanded string: its [text], the empty macro that omitted it (then text is ""), and the unresolved macros left in it. */
private data class MacroExpansion(val text: String, val omittedMacro: String?, val unresolved: List<String>)
