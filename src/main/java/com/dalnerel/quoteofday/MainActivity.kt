package com.dalnerel.quoteofday

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.dalnerel.quoteofday.data.OracleRepository
import com.dalnerel.quoteofday.data.diag.DiagnosticEnv
import com.dalnerel.quoteofday.network.PlusStatusSync
import com.dalnerel.quoteofday.reminder.DailyReminder
import com.dalnerel.quoteofday.screens.AppShell
import com.dalnerel.quoteofday.widget.WidgetUpdater
import com.dalnerel.quoteofday.worker.WidgetDailyWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Null means no family was requested; onCreate and onNewIntent both overwrite it, so a launch
     * without the extra clears an earlier request.
     */
    private val requestedFamily = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Deep link from a widget tap, if any.
        requestedFamily.value = intent?.getStringExtra("com.dalnerel.quoteofday.extra_family")
        // Edge-to-edge with dark contrast on the icons (light status/nav bars).
        // SHORT_EDGES enables display-cutout drawing.
        window.attributes = window.attributes.also {
            // SHORT_EDGES lets content extend into the cutout area on the short edges of the
            // screen, in both orientations.
            it.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Draw the system bar backgrounds ourselves, white, with dark status- and
        // navigation-bar icons.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.WHITE
        window.navigationBarColor = Color.WHITE
        // The light-bar flags are OR-ed in so that visibility flags already set on the decor view
        // are kept.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        setContent {
            Surface(modifier = Modifier.fillMaxSize()) {
                AppShell(requestedFamily = requestedFamily)
            }
        }
        // Seed/repair the settings flags.
        OracleRepository.get(this).ensureSettingsFlags()
        // Schedule the next daily widget run.
        WidgetDailyWorker.scheduleNextRun(this)
        // Diagnostic snapshot, off the main thread.
        CoroutineScope(Dispatchers.IO).launch { DiagnosticEnv.record(this@MainActivity) }
        // Re-arm the daily reminder from persisted config without blocking startup.
        CoroutineScope(Dispatchers.IO).launch {
            // These scopes are not bound to the activity lifecycle, so the work is not cancelled
            // when the activity is destroyed.
            DailyReminder.reconcileFromConfig(this@MainActivity)
        }
    }

    /** A widget tap while the activity is alive delivers a new intent; the
     * requested family is collected inside [AppShell]. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, later getIntent calls would still return the intent that first
        // launched the activity.
        setIntent(intent)
        // An intent without the extra sets null, dropping any family requested by an earlier tap.
        requestedFamily.value = intent.getStringExtra("com.dalnerel.quoteofday.extra_family")
    }

    override fun onResume() {
        super.onResume()
        // Reload the repository and refresh the widgets now the app foregrounds.
        OracleRepository.get(this).reload()
        // This runs on the main thread after the reload call returns.
        WidgetUpdater.refreshAll(this)
        // Sync the Plus status in the background on every resume.
        CoroutineScope(Dispatchers.IO).launch { PlusStatusSync.sync(this@MainActivity) }
    }

    override fun onStop() {
        super.onStop()
        // Refresh the widgets when the app leaves the foreground.
        WidgetUpdater.refreshAll(this)
    }
}
