/*
 * Gallery output seam; insertPending returns null when no entry uri is produced.
 */
package com.dalnerel.quoteofday.card

internal interface GallerySink {
    fun insertPending(name: String): String?

    fun write(uri: String): Boolean

    fun publish(uri: String)

    fun discard(uri: String)
}
