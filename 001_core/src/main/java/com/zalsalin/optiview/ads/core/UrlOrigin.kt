package com.zalsalin.optiview.ads.core

/**
 * URL에서 `scheme://host[:port]` origin 부분만 추출한다. path/query/fragment는 무시한다.
 * `://`가 없거나 scheme 또는 host 부분이 비면 nil.
 *
 * - scheme은 `://`보다 앞선 prefix를 소문자로 — prefix에 `/`·`?`·`#` 중 하나라도 있으면 nil.
 * - authority는 path `/`·query `?`·fragment `#` 앞까지. `userinfo@`를 제거하고 host를 소문자화하며 `port`만 분리한다.
 * - `:` 뒤가 1자 이상 숫자일 때만 port 분리, 아니면 `:` 전체가 host에 포함(IPv6는 `]` 뒤에서 탐색).
 */
@OptiViewInternalApi
fun resolveUrlOrigin(url: String): String? {
    val schemeEnd = url.indexOf("://")
    // A result of -1 means there is no "://", and 0 means the scheme is empty, so both return
    // null.
    if (schemeEnd <= 0) return null
    val scheme = url.substring(0, schemeEnd).lowercase()
    if (scheme.any { it == '/' || it == '?' || it == '#' }) return null
    val rest = url.substring(schemeEnd + 3)
    val authorityEnd = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }.let {
        if (it == -1) rest.length else it
    }
    var authority = rest.substring(0, authorityEnd)
    // userinfo 제거 — host/port는 마지막 `@` 뒤에서 파싱한다.
    authority.lastIndexOf('@').takeIf { it != -1 }?.let { authority = authority.substring(it + 1) }
    // port 분리 — `:` 뒤 1자 이상 숫자면 port, 아니면 host의 일부.
    var host = authority
    var port = ""
    // Searching from the last ']' skips the colons in an IPv6 literal, so "[::1]:8080" gives host
    // "[::1]" and port "8080".
    val portStart = authority.indexOf(':', startIndex = authority.lastIndexOf(']').coerceAtLeast(0))
    if (portStart != -1) {
        val suffix = authority.substring(portStart + 1)
        // An empty or non-numeric suffix, as in "host:", leaves the colon in the host.
        if (suffix.isNotEmpty() && suffix.all { it in '0'..'9' }) {
            host = authority.substring(0, portStart)
            port = suffix
        }
    }
    host = host.lowercase()
    // This check runs after the port is split off, so ":8080" alone returns null.
    if (host.isEmpty()) return null
    return if (port.isNotEmpty()) "$scheme://$host:$port" else "$scheme://$host"
}
