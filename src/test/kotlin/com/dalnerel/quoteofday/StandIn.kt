package com.dalnerel.quoteofday

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.data.OracleFiles
import com.dalnerel.quoteofday.data.OracleRepository
import com.dalnerel.quoteofday.data.diag.DiagnosticLog
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric

/**
 * Starts the stand-in server of stubs/ once per test JVM as a child process on a free port, and
 * points the app at it through its one setting, the `quoteofday.server` system property.
 */
object StandIn {
    const val SERVER = "quoteofday.server"
    val dataDir: File = File("target/stub-data").absoluteFile
    lateinit var url: String

    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun start() {
        if (::url.isInitialized) {
            System.setProperty(SERVER, url)
            return
        }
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
        url = "http://127.0.0.1:$port"
        System.setProperty(SERVER, url)
    }

    /**
     * A fresh process as on a phone (the app's singletons from an earlier test forgotten), then the
     * platform's part before the first activity: WorkManager's startup provider.
     */
    fun startApp() {
        start()
        // Robolectric empties the main looper after each test, which can drop a run that Compose's
        // ui dispatcher had posted; it then waits for it forever and no global write is applied.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        Handler(Looper.getMainLooper()).post(ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Runnable)
        for ((owner, field) in listOf(OracleRepository::class.java to "instance", DiagnosticLog::class.java to "appContext")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dalnerel.quoteofday.androidx-startup")
    }

    /** A user who has seen the first-launch letter. */
    fun letterSeen() = runBlocking { ConfigStore.markFirstLaunchLetterShown(context) }

    /**
     * A Plus user, written into the config by the test. The stand-in never grants Plus and the
     * app clears a refused Plus, so the app is pointed at a closed port for the rest of the test.
     */
    fun plusUser() {
        runBlocking {
            com.dalnerel.quoteofday.network.DayPayloadSync.syncToday(context)
            ConfigStore.setPlusExpiresAt(context, Instant.now().plus(30, ChronoUnit.DAYS).toString())
        }
        System.setProperty(SERVER, "http://127.0.0.1:1")
    }

    fun config(): JSONObject = JSONObject(OracleFiles.configFile(context).readText())

    fun log(): String = File("target/stub-server.log").readText()

    /** Waits until a node with this text or content description exists. */
    fun ComposeTestRule.waitFor(label: String, substring: Boolean = false, timeoutMs: Long = 30_000) =
        waitUntil(timeoutMs) {
            onAllNodesWithText(label, substring).fetchSemanticsNodes().isNotEmpty() ||
                onAllNodesWithContentDescription(label, substring).fetchSemanticsNodes().isNotEmpty()
        }

    /** The card of [quote] in the middle of the screen (the pager may hold its neighbours too). */
    fun ComposeTestRule.shownCard(quote: String): SemanticsNodeInteraction {
        val middle = onRoot().fetchSemanticsNode().size.width / 2f
        return onNode(hasContentDescription(quote) and SemanticsMatcher("in the middle") {
            it.boundsInRoot.left < middle && it.boundsInRoot.right > middle
        })
    }

    /** The node with this content description that lies on screen (off-screen pages hold copies). */
    fun ComposeTestRule.onScreen(label: String): SemanticsNodeInteraction {
        val size = onRoot().fetchSemanticsNode().size
        return onNode(hasContentDescription(label) and SemanticsMatcher("on screen") {
            it.boundsInRoot.width > 0f && it.boundsInRoot.center.x in 0f..size.width.toFloat() &&
                it.boundsInRoot.center.y in 0f..size.height.toFloat()
        })
    }

    /** Whether a text lies on screen (the history page waits above it until revealed). */
    fun ComposeTestRule.textOnScreen(text: String): Boolean {
        val height = onRoot().fetchSemanticsNode().size.height
        return onAllNodesWithText(text).fetchSemanticsNodes().any { it.boundsInRoot.bottom > 0f && it.boundsInRoot.top < height }
    }

    /** Waits for today's card on the home page and returns its quote. */
    fun ComposeTestRule.waitForCard(): String {
        var quote = ""
        waitUntil(30_000) {
            quote = onAllNodesWithContentDescription("", substring = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
                .firstOrNull { it.endsWith("。") }.orEmpty()
            quote.isNotEmpty()
        }
        return quote
    }
}
