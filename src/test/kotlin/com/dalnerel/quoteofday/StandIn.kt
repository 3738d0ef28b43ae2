package com.dalnerel.quoteofday

import androidx.startup.InitializationProvider
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.robolectric.Robolectric

/**
 * Starts the stand-in server of stubs/ once per test JVM as a child process on a free port, and
 * points the app at it through its one setting, the `quoteofday.server` system property.
 */
object StandIn {
    val dataDir: File = File("target/stub-data").absoluteFile

    fun start() {
        if (System.getProperty("quoteofday.server") != null) return
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "stubs/QuoteServer.java", port.toString(), dataDir.path)
            .redirectErrorStream(true)
            .redirectOutput(File("target/stub-server.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 60_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stand-in server did not start" }
            Thread.sleep(100)
        }
        System.setProperty("quoteofday.server", "http://127.0.0.1:$port")
    }

    /** Does the platform's part before the first activity: WorkManager's startup provider. */
    fun startApp() {
        start()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dalnerel.quoteofday.androidx-startup")
    }
}
