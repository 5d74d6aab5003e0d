/*
 * Stands in for the Lens ingest backend: a small HTTP server on 127.0.0.1 (ephemeral port) that
 * accepts report POSTs on any path, answers 204, prints each report line (one per line of the body,
 * gunzipped when sent with Content-Encoding: gzip) and keeps the lines for tests to read.
 */
package com.zalsalin.optiview.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class StubLensIngest(private val print: Boolean = true) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every report line received, in arrival order. */
    val lines = CopyOnWriteArrayList<String>()

    /** The ingest URL to hand to Lens.useDevelopmentBackend. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/api/v1/cmcd/events"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                if (it.requestMethod != "POST") {
                    it.sendResponseHeaders(405, -1)
                    return@use
                }
                val gzip = it.requestHeaders.getFirst("Content-Encoding").equals("gzip", ignoreCase = true)
                val body = (if (gzip) GZIPInputStream(it.requestBody) else it.requestBody).readBytes().toString(Charsets.UTF_8)
                for (line in body.split('\n').filter(String::isNotBlank)) {
                    lines += line
                    if (print) println("[lens-ingest] $line")
                }
                it.sendResponseHeaders(204, -1)
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
