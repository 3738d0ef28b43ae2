/*
 * Decodes bundled theme backgrounds at roughly twice a requested height and keeps them in an LRU
 * cache keyed by theme, family and target height. load checks the cache first, then on the IO
 * dispatcher tries each path from ThemeAssets.paths in order until one decodes. cached only reads
 * the cache and never decodes.
 */
package com.dalnerel.quoteofday.card

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.dalnerel.quoteofday.designsystem.HomeFamily
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads and caches downscaled theme backgrounds from bundled assets.
 */
object ThemeThumbnailProvider {
    /**
     * sizeOf counts the limit in bytes, so about 8 MiB of pixel data stays resident.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun cached(themeIndex: Int, family: HomeFamily, targetHeightPx: Int): Bitmap? =
        cache[key(themeIndex, family, targetHeightPx)]

    suspend fun load(
        context: Context,
        themeIndex: Int,
        family: HomeFamily,
        targetHeightPx: Int,
    ): Bitmap? {
        val k = key(themeIndex, family, targetHeightPx)
        cache[k]?.let { return it }
        val bitmap = withContext(Dispatchers.IO) {
            ThemeAssets.paths(themeIndex, family).asSequence().mapNotNull { path ->
                decode(context, path, targetHeightPx)
            }.firstOrNull()
        }
        // Failed loads are not cached, so a later call retries the decode.
        if (bitmap != null) cache.put(k, bitmap)
        return bitmap
    }

    private fun key(themeIndex: Int, family: HomeFamily, targetHeightPx: Int): String =
        "$themeIndex/${family.name}/$targetHeightPx"

    fun decode(context: Context, path: String, targetHeightPx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { context.assets.open(path).use { BitmapFactory.decodeStream(it, null, bounds) } }
        // outHeight stays at or below zero when opening the asset or reading its header fails.
        if (bounds.outHeight <= 0) return null
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(bounds.outHeight, targetHeightPx)
            // RGB_565 uses 2 bytes per pixel, so more thumbnails fit in the byte-limited cache.
            inPreferredConfig = Bitmap.Config.RGB_565
        }
        return runCatching { context.assets.open(path).use { BitmapFactory.decodeStream(it, null, options) } }.getOrNull()
    }

    /**
     * Example: a source of 2000 with a target of 300 gives a threshold of 600. 2000/2 = 1000
     * passes and 2000/4 = 500 fails, so size 2 decodes to about 1000 pixels high.
     */
    private fun sampleSize(sourceHeight: Int, targetHeightPx: Int): Int {
        var size = 1
        // Decode to roughly 2x target height rather than full resolution.
        while (sourceHeight / (size * 2) >= targetHeightPx * 2) size *= 2
        return size
    }
}
