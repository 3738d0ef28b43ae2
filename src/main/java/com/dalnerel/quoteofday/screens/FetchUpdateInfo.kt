package com.dalnerel.quoteofday.screens

import com.dalnerel.quoteofday.network.AppUpdate

/** 拉取更新信息。 */
internal suspend fun loadUpdateInfo(): AppUpdate.Info? = AppUpdate.fetch()
