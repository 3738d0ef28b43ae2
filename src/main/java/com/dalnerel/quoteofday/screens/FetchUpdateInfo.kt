package com.dalnerel.quoteofday.screens

import com.dalnerel.quoteofday.network.AppUpdate

/** 拉取更新信息。 */
internal suspend fun fetchUpdateInfo(): AppUpdate.Info = AppUpdate.fetch()
