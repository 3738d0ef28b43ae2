/*
 * Holds three composable lambdas. Each one draws a drawable resource as a Material Icon sized to
 * HomeMetrics.chromeIconSize. Because they are vals on an object, each lambda is built once and
 * the same instance is passed wherever it is used.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import com.dalnerel.quoteofday.R
import com.dalnerel.quoteofday.designsystem.HomeMetrics

/**
 * EN: Cached resource icons for the floor chrome.
 * ZH: 底部栏使用的资源图标缓存。
 */
internal object ComposableSingletonsFloorChrome {
    /**
     * The null content description marks the icon as decorative, so any spoken label must come
     * from the control that hosts it.
     */
    val exportIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_fluent_arrow_export_up),
            contentDescription = null,
            modifier = Modifier.size(HomeMetrics.chromeIconSize),
        )
    }

    val calendarIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_fluent_calendar_ltr),
            contentDescription = null,
            modifier = Modifier.size(HomeMetrics.chromeIconSize),
        )
    }

    val settingsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_fluent_settings),
            contentDescription = null,
            modifier = Modifier.size(HomeMetrics.chromeIconSize),
        )
    }
}
