/*
 * A small strict JSON reader for the manifest signature's protected header, so the check needs no
 * JSON library. parseValue reads one value from the current position and leaves the position just
 * after it; the caller skips trailing whitespace and checks that nothing is left.
 */
package com.zalsalin.optiview.ads.core

/** A decoded JSON object: string keys to decoded values. */
typealias JsonMap = Map<String, Any?>

/**
 * Strict recursive-descent JSON parser (RFC 8259 grammar). Objects become [JsonMap]s (a repeated
 * key keeps the last value), arrays lists, numbers Doubles, `true`/`false` Booleans and `null`
 * null. Malformed input throws IllegalArgumentException.
 */
internal class JsonParser(private val text: String) {
    /** Index of the next unread character. */
    var position: Int = 0
        private set

    fun skipWhitespace() {
        while (position < text.length && text[position] in " \t\n\r") position++
    }

    fun parseValue(): Any? {
        skipWhitespace()
        return when (val c = text.getOrNull(position)) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> parseString()
            't' -> parseLiteral("true", true)
            'f' -> parseLiteral("false", false)
            'n' -> parseLiteral("null", null)
            null -> fail("unexpected end of input")
            else -> if (c == '-' || c in '0'..'9') parseNumber() else fail("unexpected character '$c'")
        }
    }

    private fun fail(message: String): Nothing = throw IllegalArgumentException("Invalid JSON at $position: $message")

    private fun parseLiteral(word: String, value: Boolean?): Boolean? {
        if (!text.startsWith(word, position)) fail("invalid literal")
        position += word.length
        return value
    }

    private fun parseObject(): JsonMap {
        val result = LinkedHashMap<String, Any?>()
        position++ // '{'
        skipWhitespace()
        if (text.getOrNull(position) == '}') {
            position++
            return result
        }
        while (true) {
            skipWhitespace()
            if (text.getOrNull(position) != '"') fail("expected a string key")
            val key = parseString()
            skipWhitespace()
            if (text.getOrNull(position) != ':') fail("expected ':'")
            position++
            result[key] = parseValue()
            skipWhitespace()
            when (text.getOrNull(position)) {
                ',' -> position++
                '}' -> {
                    position++
                    return result
                }
                else -> fail("expected ',' or '}'")
            }
        }
    }

    private fun parseArray(): List<Any?> {
        val result = ArrayList<Any?>()
        position++ // '['
        skipWhitespace()
        if (text.getOrNull(position) == ']') {
            position++
            return result
        }
        while (true) {
            result.add(parseValue())
            skipWhitespace()
            when (text.getOrNull(position)) {
                ',' -> position++
                ']' -> {
                    position++
                    return result
                }
                else -> fail("expected ',' or ']'")
            }
        }
    }

    private fun parseString(): String {
        val out = StringBuilder()
        position++ // opening quote
        while (true) {
            val c = text.getOrNull(position) ?: fail("unterminated string")
            position++
            when {
                c == '"' -> return out.toString()
                // Raw control characters must be escaped inside a JSON string.
                c < ' ' -> fail("control character in string")
                c != '\\' -> out.append(c)
                else -> {
                    val escape = text.getOrNull(position) ?: fail("unterminated escape")
                    position++
                    when (escape) {
                        '"', '\\', '/' -> out.append(escape)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            val hex = text.substring(position, minOf(position + 4, text.length))
                            if (hex.length != 4 || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                                fail("invalid unicode escape")
                            }
                            out.append(hex.toInt(16).toChar())
                            position += 4
                        }
                        else -> fail("invalid escape '\\$escape'")
                    }
                }
            }
        }
    }

    private fun parseNumber(): Double {
        // JSON numbers: no leading '+', no leading zeros, digits required after '.' and in exponents.
        val match = NUMBER.find(text, position)?.takeIf { it.range.first == position } ?: fail("invalid number")
        position = match.range.last + 1
        return match.value.toDouble()
    }

    private companion object {
        val NUMBER = Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")
    }
}
