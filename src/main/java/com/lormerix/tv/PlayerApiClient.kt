/*
 * Wraps the device's HTTP JSON API: registration, fetching the current playback state and preload
 * settings, heartbeats that return pending commands, command acknowledgements and media downloads.
 * Every API call goes through request, which opens the connection, writes an optional JSON body
 * and checks the status through ensureSuccess. It then reads a size- and time-limited response and
 * feeds the server time to ServerClock. Results are written back through DeviceStore, and fetchNow
 * and fetchPreload read the store's branch generation before the network call so later saves can
 * be tied to it.
 */
package com.lormerix.tv

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state of its own beyond the context; each call builds fresh DeviceStore, ServerClock
 * and connection objects, so instances can be created freely.
 */
class PlayerApiClient(private val context: Context) {

    /**
     * Returns a copy of the given identity with the server-assigned device id and token filled in;
     * every other identity field is carried over unchanged.
     */
    fun register(identity: DeviceIdentity): DeviceIdentity {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val body = JSONObject().apply {
            // The registration token is sent only when non-blank, so a device without one
            // registers with name and meta only.
            if (identity.registrationToken.isNotBlank()) put("registration_token", identity.registrationToken)
            // The name is cut to 120 characters; for example, a long model string plus a
            // 16-character Android id can exceed it, and the tail of the id is dropped.
            put("name", "TV-${Build.MODEL}-$androidId".take(120))
            put("meta", JSONObject().apply {
                put("platform", "android-tv")
                put("app_version", BuildConfig.VERSION_NAME)
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("sdk", Build.VERSION.SDK_INT)
                put("timezone", TimeZone.getDefault().id)
            })
        }
        val data = request("POST", "${identity.apiBaseUrl}/devices/register", body = body).getJSONObject("data")
        return identity.copy(
            deviceId = data.getInt("device_id"),
            token = data.getString("device_token"),
        )
    }

    fun fetchNow(identity: DeviceIdentity): JSONObject {
        val store = DeviceStore(context)
        // The generation is read before the request is sent and handed to the store with the
        // response, so the store sees the value from the start of this call.
        val generation = store.branchGeneration()
        val requestLocalMs = System.currentTimeMillis()
        val data = request("GET", "${identity.apiBaseUrl}/player/now", token = identity.token).getJSONObject("data")
        val responseLocalMs = System.currentTimeMillis()
        // Records the local wall-clock midpoint of the round trip; a request at 1000 ms answered
        // at 1300 ms stores 1150. It uses currentTimeMillis, unlike the elapsedRealtime midpoint
        // that request passes to ServerClock.
        data.put("_clock_sample_local_ms", requestLocalMs + (responseLocalMs - requestLocalMs) / 2)
        // The generation value returned by the store is attached to the response so callers can
        // carry it with the data they play.
        data.put("_playback_generation", store.acceptNowResponse(data, identity, generation))
        return data
    }

    fun fetchPreload(identity: DeviceIdentity): JSONObject {
        val store = DeviceStore(context)
        val generation = store.branchGeneration()
        val data = request("GET", "${identity.apiBaseUrl}/player/preload", token = identity.token).getJSONObject("data")
        store.saveOperatingHours(data, identity, generation)
        store.saveScreenOrientation(data, identity, generation)
        return data
    }

    fun heartbeat(
        identity: DeviceIdentity,
        playbackState: String,
        lastSuccessfulSync: Long?,
        completedAssignmentId: Int? = null,
        currentItem: CachedSignageItem? = null,
    ): List<DeviceCommand> {
        // Update status written elsewhere under the remote_update preferences is reported back in
        // the meta block below.
        val updatePrefs = context.getSharedPreferences("remote_update", Context.MODE_PRIVATE)
        // Memory info is optional: a missing service or failure yields null, and the RAM fields
        // are then sent as explicit JSON nulls.
        val memory = runCatching {
            ActivityManager.MemoryInfo().also {
                (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    ?: error("Memory service unavailable")).getMemoryInfo(it)
            }
        }.getOrNull()
        val metrics = context.resources.displayMetrics
        val body = JSONObject().apply {
            // tv_is_on is added only when the power service answered; otherwise the key is absent.
            runCatching {
                (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive
            }.getOrNull()?.let { put("tv_is_on", it) }
            put("meta", JSONObject().apply {
                put("platform", "android-tv")
                put("app_version", BuildConfig.VERSION_NAME)
                // While the player is in the foreground outside operating hours, the reported
                // state becomes "closed" whatever state the caller passed.
                val actualState = if (SimitTvApplication.playerForeground &&
                    DeviceStore(context).isOutsideOperatingHours()
                ) "closed" else playbackState
                put("playback_state", actualState)
                put("last_playback_error", PlaybackHealth.lastError)
                put("last_playback_error_at_ms", PlaybackHealth.lastErrorAt)
                put("media_sync_error", MediaCacheRepository.lastSyncError)
                put("management", DedicatedDeviceManager(context).capabilities())
                put("app_foreground", SimitTvApplication.playerForeground)
                val runtime = (context.applicationContext as SimitTvApplication).management
                put("management_service_running", runtime.serviceRunning)
                put("management_service_error", runtime.serviceError)
                put("command_channel", runtime.commandChannel)
                put("notifications_enabled", runCatching {
                    NotificationManagerCompat.from(context).areNotificationsEnabled()
                }.getOrNull() ?: JSONObject.NULL)
                put("update_phase", updatePrefs.getString("phase", ""))
                // Android's JSONObject.put with a null value removes the key, so these item fields
                // are simply left out when no item is playing, unlike the RAM fields, which send
                // JSONObject.NULL.
                put("current_item_id", currentItem?.id)
                put("current_item_name", currentItem?.name)
                put("current_item_mime", currentItem?.mime)
                put("last_successful_sync_at", lastSuccessfulSync)
                put("free_disk_bytes", context.filesDir.usableSpace)
                put("total_disk_bytes", context.filesDir.totalSpace)
                put("available_ram_bytes", memory?.availMem ?: JSONObject.NULL)
                put("total_ram_bytes", memory?.totalMem ?: JSONObject.NULL)
                put("memory_low", memory?.lowMemory ?: JSONObject.NULL)
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("android_version", Build.VERSION.RELEASE)
                put("sdk", Build.VERSION.SDK_INT)
                put("architecture", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())
                put("processor_count", Runtime.getRuntime().availableProcessors())
                put("network_type", runCatching {
                    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.typeName
                }.getOrNull())
                put("screen_width_px", metrics.widthPixels)
                put("screen_height_px", metrics.heightPixels)
                val display = DisplaySettings(context).load()
                put("display_rotation_degrees", display.rotationDegrees)
                // A null local rotation means the rotation came from the panel rather than from a
                // local override.
                put(
                    "display_rotation_source",
                    if (display.localRotationDegrees == null) "panel" else "local"
                )
                put("uptime_seconds", SystemClock.elapsedRealtime() / 1000)
                // The last-update fields are sent only after a result timestamp has been stored,
                // and the message is capped at 500 characters.
                if (updatePrefs.contains("last_result_at")) {
                    put("last_update_status", updatePrefs.getInt("last_status", -1))
                    put("last_update_message", updatePrefs.getString("last_message", "").orEmpty().take(500))
                    put("last_update_result_at_ms", updatePrefs.getLong("last_result_at", 0L))
                }
            })
            // A playback completion report is added only when an assignment id is given;
            // completed_at is formatted as UTC ISO-8601 with a literal Z.
            if (completedAssignmentId != null) {
                put("playback", JSONObject().apply {
                    put("assignment_id", completedAssignmentId)
                    put("status", "completed")
                    put("completed_at", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.format(Date()))
                })
            }
        }
        val data = request("POST", "${identity.apiBaseUrl}/player/heartbeat", token = identity.token, body = body)
            .getJSONObject("data")
        // The heartbeat response is passed to the store before commands are parsed, so a
        // command-parsing failure does not skip it.
        DeviceStore(context).observeHeartbeat(data, identity)
        // Missing string fields become empty strings and a missing payload becomes an empty
        // object; a blank expires_at maps to null.
        return data.optJSONArray("commands").toObjectList().map {
            DeviceCommand(
                id = it.optString("id"),
                type = it.optString("type"),
                payload = it.optJSONObject("payload") ?: JSONObject(),
                expiresAt = it.optString("expires_at").ifBlank { null },
            )
        }
    }

    /**
     * Any non-2xx reply throws through ensureSuccess; a successful response body is ignored. The
     * message is capped at 1000 characters.
     */
    fun acknowledgeCommand(identity: DeviceIdentity, commandId: String, status: String, message: String) {
        val body = JSONObject().apply {
            put("status", status)
            put("message", message.take(1000))
            put("meta", JSONObject().apply { put("platform", "android-tv"); put("app_version", BuildConfig.VERSION_NAME) })
        }
        request(
            "POST",
            "${identity.apiBaseUrl}/player/commands/${URLEncoder.encode(commandId, "UTF-8")}/ack",
            token = identity.token,
            body = body,
        )
    }

    @Throws(IOException::class)
    fun download(
        url: String,
        destination: File,
        maxBytes: Long = Long.MAX_VALUE,
        resumable: Boolean = false,
        prepareSpace: (Long) -> Unit = {},
    ) {
        // Downloads reuse open with a null token, so no Authorization header is sent to media
        // URLs.
        MediaDownloader({ downloadUrl -> open(downloadUrl, "GET", token = null) })
            .download(url, destination, maxBytes, prepareSpace, resumable)
    }

    @Throws(ApiException::class, IOException::class, JSONException::class)
    private fun request(
        method: String,
        url: String,
        token: String? = null,
        body: JSONObject? = null,
    ): JSONObject {
        // elapsedRealtime is used for the round trip so wall-clock changes during the request do
        // not skew the midpoint.
        val requestLocalMs = SystemClock.elapsedRealtime()
        val connection = open(url, method, token)
        try {
            if (body != null) {
                // doOutput must be set before the output stream is requested; the writer is closed
                // by use, which finishes the body before the status is read.
                connection.doOutput = true
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use {
                    it.write(body.toString())
                }
            }
            // Reading the status here throws ApiException for non-2xx replies before any attempt
            // to parse a success body.
            connection.ensureSuccess(token)
            // The success body is capped at 8 MiB by readLimited.
            val response = connection.inputStream.use { it.readLimited(8 * 1024 * 1024) }
            val json = JSONObject(response)
            val responseLocalMs = SystemClock.elapsedRealtime()
            // Server time is paired with the midpoint of the local round trip.
            ServerClock(context).sample(
                json.optJSONObject("meta")?.optLong("server_time_ms") ?: 0,
                requestLocalMs + (responseLocalMs - requestLocalMs) / 2,
            )
            return json
        } finally {
            // disconnect runs on every path, including parse and API errors.
            connection.disconnect()
        }
    }

    private fun open(url: String, method: String, token: String?): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect waits up to 15 s, and each blocking read waits up to 30 s; readLimited adds
            // an overall 45 s budget on top.
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            // Blank or null tokens send no Authorization header, as used by register and download.
            if (!token.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $token")
        }

    @Throws(ApiException::class, IOException::class)
    private fun HttpURLConnection.ensureSuccess(token: String? = null) {
        if (responseCode in 200..299) return
        // The error body is read with a 64 KiB cap; any read failure or missing error stream gives
        // an empty string, which then fails JSON parsing and leaves message and code null.
        val body = errorStream?.use { runCatching { it.readLimited(64 * 1024) }.getOrDefault("") }.orEmpty()
        val message = runCatching { JSONObject(body).optString("message") }.getOrNull()
        val code = runCatching {
            // Only the first entry of errors.code is used to tell the kinds of 403 apart.
            JSONObject(body).optJSONObject("errors")?.optJSONArray("code")?.optString(0)
        }.getOrNull()
        // A 403 changes stored state only when a token was sent and it still equals the stored
        // token, so a reply to an older token does not flag the current identity.
        if (responseCode == 403 && token != null) {
            val store = DeviceStore(context)
            val identity = store.loadIdentity()
            if (identity.token == token) {
                if (code == "branch_inactive") {
                    store.setBranchSuspended(true, identity)
                } else {
                    store.setDeviceRestricted(true, identity)
                }
            }
        }
        // A blank or missing server message falls back to "HTTP <code>", e.g. "HTTP 500".
        throw ApiException(responseCode, message?.takeIf { it.isNotBlank() } ?: "HTTP $responseCode")
    }

    @Throws(IOException::class)
    private fun InputStream.readLimited(limit: Int): String {
        val started = SystemClock.elapsedRealtime()
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("API isteği durduruldu.")
            // The 45 s limit is checked only between reads, so one slow read can still run to the
            // connection's read timeout first.
            if (SystemClock.elapsedRealtime() - started > 45_000) {
                throw IllegalStateException("API yanıtının süre sınırı aşıldı.")
            }
            val read = read(buffer)
            if (read < 0) break
            // Subtracting from the limit avoids int overflow in size plus read; with the 8 MiB
            // limit of 8388608 bytes, 8388000 bytes held and 8192 more read, 8380416 is exceeded
            // and the call throws.
            if (output.size() > limit - read) throw IllegalStateException("API yanıtı güvenli boyut sınırını aştı.")
            output.write(buffer, 0, read)
        }
        return output.toString("UTF-8")
    }
}
