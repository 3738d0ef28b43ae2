package com.dalnerel.quoteofday.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.dalnerel.quoteofday.data.diag.DiagnosticLog
import java.io.File
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Resolves the device's current locality with **coarse** location only.
 *
 * Coordinates are reduced to *names* via [Geocoder]; the coordinates are never logged. The last
 * successful locality is cached (`last_locality.json`) so a fresh fetch still works when location
 * is off or has no fix.
 *
 * Missing permission, location disabled, no fix or reverse-geocoding unavailable all degrade to a
 * placeless result rather than a crash.
 */
object LocationClient {

    private const val TAG = "QuoteOfDayLocation"
    private const val CACHE_NAME = "last_locality.json"

    /** How long to wait for a live fix before falling back to the last known one. */
    private const val CURRENT_TIMEOUT_MS = 10_000L

    fun cacheFile(dir: File): File = File(dir, CACHE_NAME)

    /** The persisted last-good locality, or null if there is none yet or it is unreadable. */
    fun loadCache(file: File): Locality? {
        if (!file.exists()) return null
        return runCatching {
            val json = JSONObject(file.readText())
            // Because runCatching is inline, this return exits loadCache itself. A file without
            // both coordinates counts as no cache, and its names are ignored.
            if (!json.has("lat") || !json.has("lon")) return null
            Locality.of(
                lat = json.getDouble("lat"),
                lon = json.getDouble("lon"),
                admin = json.optString("admin").ifBlank { null },
                city = json.optString("city").ifBlank { null },
                district = json.optString("district").ifBlank { null },
            )
        }.getOrNull()
    }

    fun saveCache(file: File, locality: Locality) {
        val json = JSONObject()
        // Absent names are left out rather than written as null. loadCache reads a missing key
        // through optString as blank, which then becomes null.
        locality.admin?.let { json.put("admin", it) }
        locality.city?.let { json.put("city", it) }
        locality.district?.let { json.put("district", it) }
        // The coordinates are always written, because loadCache rejects any entry that lacks
        // either one.
        json.put("lat", locality.lat)
        json.put("lon", locality.lon)
        OracleFiles.writeAtomically(file, json.toString())
    }

    fun clearCache(file: File) {
        file.delete()
    }

    /** Wipes the cached place. */
    fun clearCache(context: Context) = clearCache(cacheFile(OracleFiles.dir(context)))

    /**
     * The device's current locality, or the last-good cached one, or null.
     *
     * Side effect: a successful fresh resolution replaces the cache.
     */
    suspend fun resolve(context: Context): Locality? {
        val cache = cacheFile(OracleFiles.dir(context))
        // This check must stay ahead of readLocation, since the location calls below suppress the
        // permission lint on the strength of it.
        if (!hasCoarsePermission(context)) {
            DiagnosticLog.event("location", "resolve", mapOf("ok" to false, "reason" to "noPermission"))
            return null
        }
        val fix = readLocation(context)
        if (fix == null) {
            val cached = loadCache(cache)
            DiagnosticLog.event(
                "location",
                "resolve",
                mapOf("ok" to (cached != null), "fromCache" to (cached != null),
                    "hasAdmin" to (cached?.admin != null), "hasCity" to (cached?.city != null)),
            )
            return cached
        }
        val names = reverseNames(context, fix.latitude, fix.longitude)
        val locality = Locality.of(fix.latitude, fix.longitude, names.admin, names.city, names.district)
        // The cache is overwritten even when every name is null, so it always holds the newest
        // fix.
        saveCache(cache, locality)
        // Names only — the diagnostic log records that a fix resolved, never the fix.
        DiagnosticLog.event(
            "location",
            "resolve",
            mapOf("ok" to true, "fromCache" to false,
                "hasAdmin" to (locality.admin != null), "hasCity" to (locality.city != null)),
        )
        return locality
    }

    private fun hasCoarsePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission") // guarded by hasCoarsePermission at every call site
    private suspend fun readLocation(context: Context): Location? {
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        // The timeout bounds the whole provider walk, not each provider. On timeout, or when every
        // provider yields null, the platform's last known fix is used instead.
        return withTimeoutOrNull(CURRENT_TIMEOUT_MS) { currentLocation(context, manager) }
            ?: lastKnown(manager)
    }

    /** Most recent fix the platform has cached across all providers. */
    @SuppressLint("MissingPermission")
    private fun lastKnown(manager: LocationManager): Location? = manager.allProviders
        .mapNotNull {
            // A provider that throws is skipped instead of failing the whole lookup. The newest
            // fix by time wins.
            try {
                manager.getLastKnownLocation(it)
            } catch (_: SecurityException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            }
        }
        .maxByOrNull { it.time }

    /** Walks the providers in preference order and returns the first live fix. */
    @SuppressLint("MissingPermission")
    private suspend fun currentLocation(context: Context, manager: LocationManager): Location? {
        for (provider in candidateProviders(manager)) {
            currentFrom(context, manager, provider)?.let { return it }
        }
        return null
    }

    /** `fused` is asked first on Android 12+, then `network`; only enabled providers are kept. */
    private fun candidateProviders(manager: LocationManager): List<String> {
        val ordered = buildList {
            // FUSED_PROVIDER exists only from Android 12 (API 31), so older devices start with the
            // network provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
        }
        return ordered.filter {
            try {
                manager.isProviderEnabled(it)
            } catch (_: Exception) {
                false // an unknown provider disqualifies itself rather than taking the resolve down
            }
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun currentFrom(
        context: Context,
        manager: LocationManager,
        provider: String,
    ): Location? = suspendCancellableCoroutine { cont ->
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val cancellationSignal = CancellationSignal()
                // When the caller's timeout cancels this coroutine, the platform request is
                // cancelled too, so no callback outlives the wait.
                cont.invokeOnCancellation { cancellationSignal.cancel() }
                // The callback may deliver a null location. That resumes with null, and
                // currentLocation then moves on to the next provider.
                manager.getCurrentLocation(provider, cancellationSignal, context.mainExecutor) { location ->
                    if (cont.isActive) cont.resume(location)
                }
            } else {
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // The listener is removed before resuming so that it cannot fire again for
                        // this request.
                        manager.removeUpdates(this)
                        if (cont.isActive) cont.resume(location)
                    }

                    // Before Android 11 these have no default body, so the platform's calls need
                    // them; the caller's timeout still bounds a provider that goes away.
                    @Deprecated("Deprecated in Java")
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                }
                // Cancellation removes the listener, so a timed-out request leaves no registration
                // on the main looper.
                cont.invokeOnCancellation { manager.removeUpdates(listener) }
                // The caller's timeout is what bounds the wait.
                manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            }
        } catch (_: SecurityException) {
            // Provider denied between the check and the request — not a crash.
            Log.d(TAG, "location denied for $provider")
            // The isActive guard keeps a late or second resume from throwing once the coroutine is
            // already cancelled or resumed.
            if (cont.isActive) cont.resume(null)
        } catch (_: IllegalArgumentException) {
            Log.d(TAG, "unknown provider $provider")
            if (cont.isActive) cont.resume(null)
        }
    }

    /**
     * Reverse-geocodes to names. Returns an empty name set — not null — when reverse-geocoding is
     * unavailable (no geocoder backend, no result, a provider that throws), so the caller still
     * gets a Locality carrying just the coordinates.
     */
    private suspend fun reverseNames(context: Context, lat: Double, lon: Double): PlaceNames {
        val empty = PlaceNames(null, null, null)
        if (!Geocoder.isPresent()) return empty
        // Names come back in the language of Locale.CHINA, whatever the device locale is.
        val geocoder = Geocoder(context, Locale.CHINA)
        val address = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later the asynchronous API is used. onError resumes with null,
                // which yields the empty name set.
                suspendCancellableCoroutine<Address?> { cont ->
                    geocoder.getFromLocation(lat, lon, 1, object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: MutableList<Address>) {
                            if (cont.isActive) cont.resume(addresses.firstOrNull())
                        }

                        override fun onError(errorMessage: String?) {
                            if (cont.isActive) cont.resume(null)
                        }
                    })
                }
            } else {
                // The older call blocks and may return a null list, and both cases lead to the
                // empty name set.
                @Suppress("DEPRECATION")
                geocoder.getFromLocation(lat, lon, 1)?.firstOrNull()
            }
        } catch (e: CancellationException) {
            // A cancelled caller stops here; it must not go on to cache a nameless locality.
            throw e
        } catch (_: Exception) {
            Log.d(TAG, "reverse geocode failed")
            null
        } ?: return empty
        // Any failure while building the names also degrades to the empty set.
        return runCatching {
            PlaceNames.from(address.adminArea, address.locality, address.subAdminArea, address.subLocality)
        }.getOrElse { Log.d(TAG, "reverse geocode failed"); empty }
    }
}
