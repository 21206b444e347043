/*
 * Keeps the signage device's persistent state in private SharedPreferences plus one AtomicFile:
 * registration identity, branch and screen assignment, suspension flags, operating hours, command
 * results and the active playlist manifest. A branch generation counter goes up whenever
 * restriction, suspension, assignment or registration changes. Callers read it before slow work,
 * for example from acceptNowResponse, and pass it back to the save methods. Those methods drop the
 * write, or saveManifestForIdentity throws, if the counter has moved. Many writers also take an
 * expected DeviceIdentity and do nothing when the stored one differs. The locks live in the
 * companion, so every instance shares them, and identityLock is taken before manifestLock.
 */
package com.lormerix.tv

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom

class DeviceStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("device", Context.MODE_PRIVATE)
    /**
     * The directory tree is created when the store is built, so manifestFile and cacheDirectory
     * always have an existing parent.
     */
    private val root = File(context.filesDir, "signage").apply { mkdirs() }
    private val manifestFile = File(root, "active-manifest.json")
    private val serverClock = ServerClock(context)
    private val displaySettings = DisplaySettings(context)
    val cacheDirectory: File = File(root, "media").apply { mkdirs() }
    fun serverNowMs(): Long = serverClock.nowMs()

    /**
     * Stores only the tv_operating_hours object, and only when present. A null expected or
     * generation skips that check. The write uses apply, so it is asynchronous, unlike the commit
     * used for the generation-changing writes.
     */
    fun saveOperatingHours(data: JSONObject, expected: DeviceIdentity? = null, generation: Long? = null): Unit = synchronized(identityLock) {
        if (expected != null && loadIdentity() != expected) return
        if (generation != null && branchGeneration() != generation) return
        data.optJSONObject("tv_operating_hours")?.let { preferences.edit().putString("tv_operating_hours", it.toString()).apply() }
    }

    /**
     * A stored value that fails to parse yields an empty object, which readers treat as hours
     * disabled.
     */
    fun operatingHours(): JSONObject = runCatching {
        JSONObject(preferences.getString("tv_operating_hours", "{}").orEmpty())
    }.getOrDefault(JSONObject())

    /**
     * A present but JSON-null screen_orientation is passed on as null. A missing key leaves the
     * saved orientation untouched.
     */
    fun saveScreenOrientation(data: JSONObject, expected: DeviceIdentity? = null, generation: Long? = null): Unit = synchronized(identityLock) {
        if (expected != null && loadIdentity() != expected) return
        if (generation != null && branchGeneration() != generation) return
        if (data.has("screen_orientation")) {
            displaySettings.savePanelOrientation(data.optString("screen_orientation").takeUnless { data.isNull("screen_orientation") })
        }
    }

    /**
     * Hours count only when enabled is true. The time comes from serverNowMs, so the server clock
     * drives the decision, and the timezone defaults to Europe/Istanbul when absent.
     */
    fun isOutsideOperatingHours(): Boolean {
        val hours = operatingHours()
        return OperatingHoursRule.isClosed(
            hours.optBoolean("enabled", false),
            hours.optString("opens_at"),
            hours.optString("closes_at"),
            hours.optString("timezone", "Europe/Istanbul"),
            serverNowMs()
        )
    }

    fun operatingHoursDescription(): String {
        val hours = operatingHours()
        return if (!hours.optBoolean("enabled", false)) {
            "24 saat yayın (saat kuralı kapalı)"
        } else "${hours.optString("opens_at")}${hours.optString("closes_at")}\n${if (isOutsideOperatingHours()) "" else "Şu an açık saat: normal yayın"}"
    }

    fun isBranchSuspended(): Boolean = preferences.getBoolean("branch_suspended", false)
    fun isDeviceRestricted(): Boolean = preferences.getBoolean("device_restricted", false)
    fun isAssignmentPending(): Boolean = preferences.getBoolean("assignment_pending", false)
    /**
     * Playback stops if any one of the three flags is set.
     */
    fun isPlaybackSuspended(): Boolean = isBranchSuspended() || isDeviceRestricted() || isAssignmentPending()
    /**
     * A missing counter reads as 0, and every change in this class adds one.
     */
    fun branchGeneration(): Long = preferences.getLong("branch_generation", 0)

    /**
     * Does nothing when the flag already has the requested value, so repeated heartbeats do not
     * keep bumping the generation.
     */
    fun setDeviceRestricted(value: Boolean, expected: DeviceIdentity): Unit = synchronized(identityLock) {
        if (loadIdentity() != expected || isDeviceRestricted() == value) return
        preferences.edit().putBoolean("device_restricted", value).putLong("branch_generation", branchGeneration() + 1).commit()
    }

    /**
     * Example: with branch_known false and an incoming branch_id of 5, nothing is invalidated and
     * only the id is recorded. A later 7 differs from the stored 5 and triggers invalidation. An
     * id of 0 or below becomes null and always counts as a change, unless the stored id is also
     * empty and already known.
     */
    private fun observeAssignment(data: JSONObject, idKey: String, knownKey: String) {
        if (!data.has(idKey)) return
        val incoming = data.optInt(idKey, 0).takeIf { it > 0 }
        val known = preferences.getBoolean(knownKey, false)
        val previous = preferences.getInt(idKey, 0).takeIf { it > 0 }
        // An id that is already known and unchanged needs no write at all.
        if (known && previous == incoming) return
        val changed = incoming == null || (known && (previous == null || previous != incoming))
        // The cached manifest belongs to the old assignment, so it is deleted before the new state
        // is committed.
        if (changed) synchronized(manifestLock) { AtomicFile(manifestFile).delete() }
        // A different screen may need a different orientation, so the saved orientation is
        // cleared.
        if (changed && idKey == "screen_id") displaySettings.savePanelOrientation(null)
        val edit = preferences.edit().putBoolean(knownKey, true).putInt(idKey, incoming ?: 0)
        if (changed) {
            // A new assignment invalidates cached hours, pending completions and in-flight responses.
            edit.putBoolean("assignment_pending", true)
                .putLong("branch_generation", branchGeneration() + 1)
                .remove("tv_operating_hours")
                .remove("pending_assignment_completion")
        }
        // Committed synchronously so that the new generation is visible before the caller reads
        // it.
        edit.commit()
    }

    private fun observeAssignments(data: JSONObject) {
        observeAssignment(data, "branch_id", "branch_known")
        observeAssignment(data, "screen_id", "screen_known")
    }

    /**
     * Observing assignments first means any generation bump happens before the hours and
     * orientation are saved with the freshly read generation. Re-entering identityLock from the
     * nested calls is allowed by JVM monitors.
     */
    fun observeHeartbeat(data: JSONObject, expected: DeviceIdentity): Unit = synchronized(identityLock) {
        if (loadIdentity() != expected) return
        observeAssignments(data)
        // A successful heartbeat lifts a device restriction, bumping the generation only if one
        // was set.
        setDeviceRestricted(false, expected)
        if (data.has("branch_is_active")) setBranchSuspended(!data.getBoolean("branch_is_active"), expected)
        saveOperatingHours(data, expected, branchGeneration())
        saveScreenOrientation(data, expected, branchGeneration())
    }

    /**
     * Unlike the heartbeat, a stale response throws instead of being ignored. The returned
     * generation already includes any bump from observeAssignments and is meant to be passed to
     * saveManifestForIdentity.
     */
    fun acceptNowResponse(data: JSONObject, expected: DeviceIdentity, generation: Long): Long = synchronized(identityLock) {
        check(loadIdentity() == expected && branchGeneration() == generation) { "Cihazın şube/yetki durumu değişti; eski yayın yanıtı uygulanmadı." }
        observeAssignments(data)
        saveOperatingHours(data, expected, branchGeneration())
        saveScreenOrientation(data, expected, branchGeneration())
        branchGeneration()
    }

    /**
     * A null expected applies the change without an identity check.
     */
    fun setBranchSuspended(value: Boolean, expected: DeviceIdentity? = null) {
        synchronized(identityLock) {
            if (expected != null && loadIdentity() != expected) return
            if (isBranchSuspended() == value) return
            preferences.edit().putBoolean("branch_suspended", value).putLong("branch_generation", branchGeneration() + 1).commit()
        }
    }

    /**
     * A device_id of 0 or below is reported as null.
     */
    fun loadIdentity(): DeviceIdentity = synchronized(identityLock) {
        DeviceIdentity(
            preferences.getInt("device_id", 0).takeIf { it > 0 },
            preferences.getString("device_token", "").orEmpty(),
            preferences.getString("api_base_url", "https://api.signage.example/api/v1").orEmpty().trimEnd(*charArrayOf()),
            registrationToken()
        )
    }

    /**
     * The fresh token is 80 characters drawn from 62 letters and digits with SecureRandom. It is
     * committed synchronously, and a failed commit throws.
     */
    private fun registrationToken(): String {
        preferences.getString("registration_token", "").orEmpty().takeIf { it.matches(Regex("")) }?.let { return it }
        val allowed = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
        val fresh = buildString { repeat(80) { append(allowed[random.nextInt(allowed.length)]) } }
        check(preferences.edit().putString("registration_token", fresh).commit()) { "Cihaz kurulum bilgisi kaydedilemedi." }
        return fresh
    }

    /**
     * Changing the server URL or replacing an existing non-blank token drops the cached hours,
     * clock offset and orientation, since they came from the previous registration. A failed
     * commit throws rather than returning false, so the result is true whenever the method
     * returns.
     */
    fun saveIdentity(identity: DeviceIdentity): Boolean = synchronized(identityLock) {
        val previous = loadIdentity()
        if (previous.apiBaseUrl != identity.apiBaseUrl.trimEnd(*charArrayOf()) || previous.token.isNotBlank() && previous.token != identity.token) {
            preferences.edit().remove("tv_operating_hours").remove("hours_clock_offset").apply()
            displaySettings.savePanelOrientation(null)
        }
        check(preferences.edit().putInt("device_id", identity.deviceId ?: 0).putString("device_token", identity.token).putString("api_base_url", identity.apiBaseUrl.trimEnd(*charArrayOf())).putString("registration_token", identity.registrationToken.ifBlank { registrationToken() }).commit()) { "" }
        true
    }

    /**
     * Performs the compare and save under one lock, so no other identity write can land between
     * them.
     */
    fun saveIdentityIfUnchanged(expected: DeviceIdentity, next: DeviceIdentity): Boolean = synchronized(identityLock) {
        if (loadIdentity() != expected) return false
        saveIdentity(next)
        true
    }

    /**
     * The operation runs while identityLock is held. Store methods called inside it re-enter the
     * lock, but long work there blocks every other identity write.
     */
    fun runIfCurrentIdentity(expected: DeviceIdentity, operation: () -> Unit): Boolean = synchronized(identityLock) {
        if (loadIdentity() != expected) return false
        operation()
        true
    }

    /**
     * The generation is incremented rather than removed. Responses captured before the reset
     * therefore still fail their generation check, because the counter does not fall back to 0.
     */
    fun resetRegistration(expected: DeviceIdentity? = null): Boolean = synchronized(identityLock) {
        if (expected != null && loadIdentity() != expected) return false
        displaySettings.savePanelOrientation(null)
        synchronized(manifestLock) { AtomicFile(manifestFile).delete() }
        check(preferences.edit().remove("device_id").remove("device_token").remove("registration_token").remove("tv_operating_hours").remove("hours_clock_offset").remove("branch_suspended").remove("device_restricted").remove("assignment_pending").remove("branch_known").remove("branch_id").remove("screen_known").remove("screen_id").putLong("branch_generation", branchGeneration() + 1).remove("pending_assignment_completion").remove("completed_commands").remove("command_results").commit()) { "Cihaz kaydı sıfırlanamadı." }
        true
    }

    /**
     * The manifest's branch or screen id is compared only when both the manifest and the
     * preferences mark it as known. In that case an empty stored id (0) matches only a null
     * manifest id. The returned Boolean is the final commit's result.
     */
    fun saveManifestForIdentity(manifest: CachedManifest, expected: DeviceIdentity?, expectedBranchGeneration: Long): Boolean = synchronized(identityLock) {
        if (expected != null && loadIdentity() != expected) throw IllegalStateException("Cihaz kimliği değişti; eski sunucunun yayını uygulanmadı.")
        if (branchGeneration() != expectedBranchGeneration) throw IllegalStateException("Şube durumu indirme sırasında değişti; yeni yayın tekrar doğrulanacak.")
        if (manifest.branchKnown && preferences.getBoolean("branch_known", false) && manifest.branchId != preferences.getInt("branch_id", 0).takeIf { it > 0 }) {
            throw IllegalStateException("Başka şubenin yayın yanıtı uygulanmadı.")
        }
        if (manifest.screenKnown && preferences.getBoolean("screen_known", false) && manifest.screenId != preferences.getInt("screen_id", 0).takeIf { it > 0 }) {
            throw IllegalStateException("Başka ekranın yayın yanıtı uygulanmadı.")
        }
        saveManifest(manifest)
        // Clearing suspension and restriction may bump the generation after the manifest is saved,
        // which makes any other response captured earlier stale.
        setBranchSuspended(false, expected)
        expected?.let { setDeviceRestricted(false, it) }
        preferences.edit().putBoolean("assignment_pending", false).commit()
    }

    fun loadPendingCompletion(): Int? = preferences.getInt("pending_assignment_completion", 0).takeIf { it > 0 }
    /**
     * Passing null stores 0, which loadPendingCompletion reads back as null.
     */
    fun savePendingCompletion(assignmentId: Int?) = preferences.edit().putInt("pending_assignment_completion", assignmentId ?: 0).apply()

    fun loadCompletedCommand(commandId: String): String? {
        val results = runCatching { JSONObject(preferences.getString("completed_commands", "{}").orEmpty()) }.getOrDefault(JSONObject())
        return results.optString(commandId).ifBlank { null }
    }

    fun saveCompletedCommand(commandId: String, message: String) {
        val results = runCatching { JSONObject(preferences.getString("completed_commands", "{}").orEmpty()) }.getOrDefault(JSONObject())
        // Messages are cut to 1,000 characters, and at most 100 entries are kept. The first key
        // yielded by the object's iterator is dropped until the count fits, and re-putting an
        // existing id replaces it in place.
        results.put(commandId, message.take(1_000))
        while (results.length() > 100) results.remove(results.keys().asSequence().first())
        preferences.edit().putString("completed_commands", results.toString()).apply()
    }

    /**
     * Any read or parse failure, including a missing file or an item without local_path, gives
     * null rather than a partial manifest.
     */
    fun loadManifest(): CachedManifest? = synchronized(manifestLock) {
        runCatching { JSONObject(String(AtomicFile(manifestFile).readFully(), Charsets.UTF_8)).decodeManifest() }.getOrNull()
    }

    /**
     * The status journal is consulted first. Ids found only in completed_commands are reported
     * with the status completed.
     */
    fun loadCommandResult(commandId: String): Pair<String, String>? {
        val journal = runCatching { JSONObject(preferences.getString("command_results", "{}").orEmpty()) }.getOrDefault(JSONObject())
        journal.optJSONObject(commandId)?.let { return it.getString("status") to it.getString("message") }
        return loadCompletedCommand(commandId)?.let { "completed" to it }
    }

    /**
     * Uses the same 1,000-character and 100-entry limits as saveCompletedCommand, but guarded by
     * its own lock and committed synchronously.
     */
    fun saveCommandResult(commandId: String, status: String, message: String) = synchronized(commandJournalLock) {
        val journal = runCatching { JSONObject(preferences.getString("command_results", "{}").orEmpty()) }.getOrDefault(JSONObject())
        journal.put(commandId, JSONObject().put("status", status).put("message", message.take(1_000)))
        while (journal.length() > 100) journal.remove(journal.keys().next())
        preferences.edit().putString("command_results", journal.toString()).commit()
    }

    /**
     * AtomicFile writes to a new file and swaps it in on finishWrite. failWrite discards it, so
     * readers see either the old manifest or the complete new one.
     */
    fun saveManifest(manifest: CachedManifest) {
        synchronized(manifestLock) {
            val file = AtomicFile(manifestFile)
            val stream = file.startWrite()
            try { stream.write(manifest.encode().toString().toByteArray(Charsets.UTF_8)); file.finishWrite(stream) }
            catch (exception: Exception) { file.failWrite(stream); throw exception }
        }
    }

    private fun CachedManifest.encode(): JSONObject = JSONObject()
        .put("revision", revision).put("activated_at", activatedAt).put("assignment_id", assignmentId)
        .put("play_once", playOnce).put("playlist_start_at_ms", playlistStartAtMs).put("server_clock_offset_ms", serverClockOffsetMs).put("branch_id", branchId ?: JSONObject.NULL)
        .put("branch_known", branchKnown).put("screen_id", screenId ?: JSONObject.NULL).put("screen_known", screenKnown)
        .put("items", JSONArray().apply {
            items.forEach { put(JSONObject().put("", it.id).put("name", it.name).put("mime", it.mime).put("local_path", it.localPath).put("duration_ms", it.durationMs)) }
        })

    /**
     * Item durations default to 10 s and are raised to at least 1 s, so a stored 500 becomes
     * 1,000. The MIME type defaults to application/octet-stream. Non-positive ids become null.
     */
    private fun JSONObject.decodeManifest(): CachedManifest = CachedManifest(
        optLong("revision"), optLong("activated_at"),
        optJSONArray("items").toObjectList().map { CachedSignageItem(it.getString(""), it.optString("name").ifBlank { "" + it.getString("") }, it.optString("mime", "application/octet-stream"), it.getString("local_path"), it.optLong("duration_ms", 10_000).coerceAtLeast(1_000)) },
        optInt("assignment_id").takeIf { it > 0 }, optBoolean("play_once", false), optLong("playlist_start_at_ms", 0), optLong("server_clock_offset_ms", 0), optInt("branch_id", 0).takeIf { it > 0 }, optBoolean("branch_known", false), optInt("screen_id", 0).takeIf { it > 0 }, optBoolean("screen_known", false)
    )

    /**
     * Companion-level locks are shared by every DeviceStore instance, so separate instances still
     * serialise access to the same preferences and manifest file.
     */
    companion object {
        private val commandJournalLock = Any()
        private val manifestLock = Any()
        private val identityLock = Any()
    }
}

/**
 * The array's objects in order; a missing array gives an empty list and non-object entries are skipped.
 */
internal fun JSONArray?.toObjectList(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
