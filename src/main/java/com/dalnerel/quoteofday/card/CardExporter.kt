package com.dalnerel.quoteofday.card

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The spine of “save to gallery”: a PNG → a MediaStore entry. The save sequence
 * ([export]) only talks to a [GallerySink], so every early return can be driven
 * by a fake sink. The android-bound half is [mediaStoreSink], which also does the
 * Bitmap→PNG compression.
 */
internal object CardExporter {

    /**
     * Save [bitmap] as an entry in the public Pictures/Quote Of Day folder,
     * off the main thread. The entry is held [pending][GallerySink.insertPending]
     * while we write — on API 29+ an `IS_PENDING` item is invisible to the Gallery
     * until we [publish][GallerySink.publish] it, so a half-written PNG never shows.
     */
    suspend fun saveToGallery(context: Context, bitmap: Bitmap): SaveResult =
        withContext(Dispatchers.IO) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // RELATIVE_PATH and IS_PENDING need API 29.
                return@withContext SaveResult.Failed("requires Android 10+")
            }
            export(
                sink = mediaStoreSink(context, bitmap),
                now = System.currentTimeMillis(),
            )
        }

    /**
     * The save sequence, parameter-injected: insert a pending entry, write the
     * PNG into it, then publish. A failed [GallerySink.insertPending] ends the
     * save and a failed write discards the half-made entry — neither leaves a
     * visible row behind.
     */
    internal fun export(sink: GallerySink, now: Long): SaveResult {
        // The timestamp is passed in, so a fake sink sees a fixed name; now = 1700 gives
        // "QuoteOfDay-1700.png". Two saves in the same millisecond get the same display name.
        val uri = sink.insertPending("QuoteOfDay-$now.png")
            ?: return SaveResult.Failed("MediaStore insert returned null")

        // Publish only after a complete write, so the entry never leaves the pending state holding
        // a partial PNG.
        if (sink.write(uri)) {
            sink.publish(uri)
            return SaveResult.Saved
        }
        // Only reached with a real uri; a failed insert already returned above, leaving nothing to
        // delete.
        sink.discard(uri)
        return SaveResult.Failed("writing the png failed")
    }

    /**
     * The one android-bound [GallerySink]: a [ContentValues] row in
     * Pictures/Quote Of Day, the PNG written through the resolver's output
     * stream. Only reached past [saveToGallery]'s SDK guard.
     */
    private fun mediaStoreSink(context: Context, bitmap: Bitmap): GallerySink {
        val resolver = context.contentResolver
        return object : GallerySink {
            override fun insertPending(name: String): String? {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(
                        MediaStore.Images.Media.RELATIVE_PATH,
                        "${Environment.DIRECTORY_PICTURES}/Quote Of Day",
                    )
                    // Hidden from the Gallery until publish() flips this to 0.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                // A thrown insert also becomes null, so export reports both cases as the same
                // insert failure.
                return runCatching {
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                }.getOrNull()?.toString()
            }

            /**
             * Exceptions from opening the stream or compressing also map to false, so export
             * discards the entry.
             */
            override fun write(uri: String): Boolean = runCatching {
                // A null stream or a failed compress both count as a failed write.
                resolver.openOutputStream(Uri.parse(uri))?.use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                } ?: false
            }.getOrDefault(false)

            override fun publish(uri: String) {
                // A thrown update is swallowed, so export's result depends only on the write.
                runCatching {
                    resolver.update(
                        Uri.parse(uri),
                        ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) },
                        null,
                        null,
                    )
                }
            }

            override fun discard(uri: String) {
                // Best effort: a pending row nobody published is invisible to the user.
                runCatching { resolver.delete(Uri.parse(uri), null, null) }
            }
        }
    }
}
