package com.dalnerel.quoteofday.card

import android.content.Context
import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Render-once card bitmap cache, keyed by the full [CardRequest]: any change to the
 * request is a new key. LRU with a byte budget.
 */
object CardBitmapProvider {
    /** Byte budget of 16 MB; an entry without a bitmap counts as 1. */
    private val cache =
        object : LruCache<CardRequest, CardRender>(16 * 1024 * 1024) {
            // Sizes are in bytes to match the budget. A bitmap-less entry costs 1 rather than 0,
            // so memoized failures still count toward eviction.
            override fun sizeOf(
                key: CardRequest,
                value: CardRender,
            ): Int = value.bitmap?.byteCount ?: 1
        }

    /** Already-rendered bitmap for this exact request, or null if not cached yet. */
    fun cached(request: CardRequest): CardRender? = cache.get(request)

    /** The bitmap for [request]: cached, or rendered on [Dispatchers.Default] and cached. */
    suspend fun render(
        context: Context,
        request: CardRequest,
    ): CardRender {
        // The lookup and the put are separate steps, so concurrent calls with an equal request may
        // both render. The later put wins.
        cached(request)?.let { return it }
        val bitmap: Bitmap? =
            withContext(Dispatchers.Default) {
                CardRenderer.render(
                    context,
                    request.appearance,
                    request.payload,
                    request.widthDp,
                    request.heightDp,
                )
            }
        // Cache the result either way: a null render is memoized too, so a failing
        // request isn't rendered again on every call.
        val render = CardRender(bitmap, bitmap == null)
        cache.put(request, render)
        return render
    }
}
