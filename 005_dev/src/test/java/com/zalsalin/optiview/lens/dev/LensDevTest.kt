/*
 * Checks that enabling the development backend sends the built-in queue's reports to the ingest
 * URL named by the lens.ingest.override property, here a loopback server that keeps every body
 * line. Enabling twice must not throw, but a later Lens.useDevelopmentBackend must throw
 * IllegalStateException. The @After resets the Lens configuration, clears the property and stops
 * the server, so the next test starts unconfigured.
 */
package com.zalsalin.optiview.lens.dev

import com.sun.net.httpserver.HttpServer
import com.zalsalin.optiview.lens.Lens
import com.zalsalin.optiview.lens.LensJoinOptions
import com.zalsalin.optiview.lens.LensRuntime
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LensDevTest {
    private val lines = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the OS pick a free port; the test reads it back through server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            lines += exchange.requestBody.readBytes().decodeToString().split("\n")
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }

    @After
    fun stop() {
        LensRuntime.resetConfigurationForTesting()
        System.clearProperty("lens.ingest.override")
        server.stop(0)
    }

    @Test
    fun `enableDevelopmentBackend sends the built-in queue to the staging ingest, here overridden to a local one`() {
        // The staging host does not resolve here: lens.ingest.override points the built-in queue at this machine.
        System.setProperty("lens.ingest.override", "http://127.0.0.1:${server.address.port}/api/v1/cmcd/events")
        LensDev.enableDevelopmentBackend()
        LensDev.enableDevelopmentBackend()
        assertThrows(IllegalStateException::class.java) { Lens.useDevelopmentBackend("http://127.0.0.1:1/other") }

        val handle = Lens.join(LensJoinOptions.Builder("app").build())
        handle.startSession()
        handle.emitCustom("dev-check")
        handle.endSession()
        handle.dispose()

        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s until three lines arrive; if fewer come, the assertion below fails
        // on the short list.
        while (lines.size < 3 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertEquals(listOf("e=t", "e=ce", "e=ps"), lines.map { line -> line.split(",").first { it.startsWith("e=") } })
    }
}
