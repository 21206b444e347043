/*
 * Runs an in-app self-update from a remote command or from an APK the user picks. The APK is
 * downloaded or copied, hashed, and checked for the same package, the same signer set and a higher
 * version code. It is then published through the storage helper and installed either through a
 * PackageInstaller session or through a manual installer intent. All progress lives in the
 * "remote_update" preferences, scoped to the four identity fields recorded when the command began;
 * work whose scope no longer matches the stored identity is discarded. One process-wide lock in
 * the companion serializes every mutating entry point. Each state change bumps a revision and
 * marks an acknowledgement that flushResult later sends to the server.
 */
package com.lormerix.tv

import android.Manifest
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Instances keep no state of their own beyond these helpers. Several instances, such as the one
 * receiveAsync creates for each broadcast, coordinate only through the shared preferences files
 * and the companion's lock and pending confirmation.
 */
class AppUpdateInstaller(private val context: Context, private val api: PlayerApiClient) {
    /**
     * This file holds the whole update state: command id, phase, message, revision, ack flag,
     * session id, snapshot path, target fields and scope keys. begin wipes it with clear() before
     * each new command.
     */
    private val preferences = context.getSharedPreferences("remote_update", Context.MODE_PRIVATE)
    /**
     * This is the private staging copy of the package. setState deletes it when a terminal phase
     * is reached, and discardStaleIdentity deletes it when it drops stale work.
     */
    private val apk = File(context.filesDir, "pending-update.apk")
    private val storage = UpdatePackageStorage(context)
    /**
     * This is the outcome of validate. hash is the lowercase hex SHA-256 of exactly the bytes that
     * were validated.
     */
    private data class Candidate(val version: Long, val name: String, val targetSdk: Int, val hash: String)

    /**
     * These getters re-read preferences on every access, so methods copy commandId into a local
     * when they need to pin the id across later state changes.
     */
    val commandId: String get() = preferences.getString("command_id", "").orEmpty()
    val phase: String get() = preferences.getString("phase", "").orEmpty()
    val message: String get() = preferences.getString("last_message", "").orEmpty()
    val needsUser: Boolean get() = UpdateProgressPolicy.needsUser(phase)
    val terminal: Boolean get() = UpdateProgressPolicy.isTerminal(phase)
    /**
     * This is the same condition flushResult checks before it calls submit(automatic = true); keep
     * the two in step.
     */
    val willInstallAutomatically: Boolean
        get() = UpdateProgressPolicy.shouldAutoSubmit(phase, preferences.getBoolean("auto_attempted", false)) &&
            !preferences.getBoolean("manual_requested", false) &&
            pendingUpdateMode() != UpdateInteractionPolicy.USER_CONFIRMATION
    /**
     * When the storage helper has no current copy but a target version is recorded, this returns a
     * fixed note instead of a location; with no target it returns an empty string.
     */
    val packageLocation: String
        get() {
        // A fallback reason, if present, is appended on its own line after the location.
        val current = storage.current()
        return if (current != null) {
            "${current.location}${current.fallbackReason?.let { "\n$it" }.orEmpty()}"
        } else {
            if (preferences.contains("target_version")) {
                "APK uygulamada hazır; Downloads kopyası yeniden hazırlanabilir."
            } else {
                ""
            }
        }
    }

    // Only a package newer than this build counts as prepared.
    val hasPreparedPackage: Boolean
        get() = preferences.getLong("target_version", 0) > BuildConfig.VERSION_CODE &&
            phase !in setOf("", "downloading", "failed", "completed")

    /**
     * Runtime write permission only matters on API 23 through 28, since `until` excludes Q (29).
     * Outside that range this is always false.
     */
    val needsDownloadPermission: Boolean
        get() = Build.VERSION.SDK_INT in Build.VERSION_CODES.M until Build.VERSION_CODES.Q &&
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
    /**
     * Below O there is no per-app unknown-sources grant, so this returns true. Any exception from
     * the package manager counts as false.
     */
    fun canInstall() = runCatching {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
    }.getOrDefault(false)

    /**
     * This waits interruptibly for the lock instead of giving up. A true first value means the
     * command was consumed, even if its failure was only recorded in state; false means it was
     * refused without touching the current update.
     */
    fun prepare(command: DeviceCommand, identity: DeviceIdentity): Pair<Boolean, String> {
        operationLock.lockInterruptibly()
        try {
            // Stale work from an older identity is cleared first so it cannot block the new
            // command. The caller's identity must still equal the stored one.
            discardStaleIdentity()
            if (DeviceStore(context).loadIdentity() != identity) {
                return false to "Cihaz kimliği değişti; eski güncelleme uygulanmadı."
            }
            // A redelivered command is idempotent: it returns the current message without
            // downloading again.
            if (commandId == command.id) return true to message
            // A different command that is still unfinished blocks this one until it reaches a
            // terminal phase.
            if (commandId.isNotBlank() && !terminal) {
                return false to "Önceki güncellemenin kurulumu bekleniyor."
            }
            val url = runCatching { URL(command.payload.optString("update_url")) }.getOrNull()
                ?: return false to "Güncelleme adresi geçersiz."
            if (url.protocol != "https") return false to "Üretim güncellemeleri HTTPS kullanmalıdır."
            // The hash is optional. When present it is trimmed and lowercased, so an uppercase
            // 64-digit value is accepted, but any other length or character is refused.
            val hash = command.payload.optString("sha256").trim().lowercase(Locale.ROOT)
            if (hash.isNotEmpty() && !SHA256.matches(hash)) return false to "SHA-256 geçersiz."
            // When begin reports false, nothing has been written and the command is refused.
            if (!begin(command.id, identity, command.expiresAt, local = false)) {
                return false to "Cihaz kimliği değişti."
            }
            setState("downloading", "Güncelleme indiriliyor.", expectedIdentity = identity)
            return try {
                // Deleting first means a leftover file from an earlier attempt can never be
                // validated in place of this download.
                apk.delete()
                api.download(url.toString(), apk, MAX_APK_BYTES)
                // The download can take long, so the command and identity are checked again before
                // the file is trusted.
                requireCurrent(command.id, identity)
                val candidate = validate(apk, hash)
                // Expiry is checked against the server clock after validation, so a command that
                // expired while downloading is refused.
                if (command.isExpired(ServerClock(context).nowMs())) {
                    throw IllegalArgumentException("Güncelleme komutunun süresi doldu.")
                }
                accept(candidate, identity)
                // submit uses tryLock, and because the lock is reentrant and held by this thread,
                // that call succeeds here.
                if (pendingUpdateMode() != UpdateInteractionPolicy.USER_CONFIRMATION) submit(automatic = true)
                true to message
            } catch (exception: Exception) {
                // Coroutine cancellation is rethrown instead of being recorded as an update
                // failure.
                if (exception is CancellationException) throw exception
                // The failure is recorded only while the same command and identity are still
                // current. Otherwise the leftovers are left to discardStaleIdentity.
                if (matchesIdentity(identity) &&
                    commandId == command.id &&
                    DeviceStore(context).loadIdentity() == identity
                ) {
                    setState(
                        "failed",
                        "Güncelleme hazırlanamadı: ${exception.message.orEmpty()}",
                        expectedIdentity = identity,
                    )
                } else {
                    discardStaleIdentity()
                }
                // This returns true even on failure because the command was handled; the failure
                // detail is in message.
                true to message
            }
        } finally {
            operationLock.unlock()
        }
    }

    /**
     * This is a UI-facing entry point, so it refuses immediately when another operation holds the
     * lock.
     */
    fun prepareLocal(uri: Uri): Pair<Boolean, String> {
        if (!operationLock.tryLock()) {
            return false to "Güncelleme işlemi sürüyor; kısa süre sonra yeniden deneyin."
        }
        var source: File? = null
        var localCommand: String? = null
        return try {
            discardStaleIdentity()
            val identity = DeviceStore(context).loadIdentity()
            // The command id is captured before any state change so requireCurrent can later
            // compare against it.
            val activeCommand = commandId
            // With an unfinished remote command the selected file must match its
            // verified hash; otherwise a new local command starts only after the
            // selected package validates.
            val activeRemote = activeCommand.isNotBlank() && !terminal
            require(uri.scheme == ContentResolver.SCHEME_CONTENT) {
                "APK'yı Android dosya seçicisinden seçin."
            }
            // The picked document is read once into a private snapshot. All checks then work on
            // that copy, and finally deletes it.
            val selected = copySnapshot(
                context.contentResolver.openInputStream(uri)
                    ?: error("Seçilen dosya açılamadı.")
            )
            source = selected
            // This check runs after the copy, so a busy phase still costs one read of the selected
            // file.
            require(phase !in setOf("downloading", "installing")) {
                "Devam eden güncelleme işlemini bekleyin."
            }
            // With an active remote command, the picked file must equal the verified hash. When no
            // hash is recorded yet, one is derived from the staged package, whose version must
            // match target_version.
            var hint = if (activeRemote) preferences.getString("verified_sha256", "").orEmpty() else ""
            if (activeRemote && hint.isBlank()) {
                val apkCandidate = validate(apk, "")
                require(apkCandidate.version == preferences.getLong("target_version", 0L)) {
                    "Eski güncelleme dosyası değişmiş; merkezden yeniden gönderin."
                }
                hint = apkCandidate.hash
            }
            // A blank hint means any hash is accepted, which is the case for a fresh local
            // command.
            val candidate = validate(selected, hint)
            if (activeRemote) {
                requireCurrent(activeCommand, identity)
            } else {
                // A local command gets a random id. begin then clears all earlier state for it,
                // after keeping any unsent remote result.
                val id = "local-${UUID.randomUUID()}"
                localCommand = id
                require(begin(id, identity, null, local = true)) {
                    "Cihaz kimliği değişti."
                }
            }
            // expired() is always false for local commands, so this check only affects an active
            // remote command.
            require(!expired()) { "Bekleyen merkez komutunun süresi doldu; merkezden yeniden gönderin." }
            // The staging file is overwritten and synced to disk before accept records the package
            // as prepared.
            selected.inputStream().use { input ->
                apk.outputStream().use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            // This blocks any later automatic submit for this command, so only the user starts the
            // install.
            preferences.edit().putBoolean("manual_requested", true).commit()
            accept(candidate, identity)
            true to "APK doğrulandı. Kurulum yöntemini seçebilirsiniz."
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            // Only a local command created by this call is marked failed. An active remote command
            // keeps its phase and just gets the error message back.
            if (localCommand != null && commandId == localCommand) {
                setState("failed", "Yerel APK hazırlanamadı: ${exception.message.orEmpty()}")
            }
            false to (exception.message ?: "APK hazırlanamadı.")
        } finally {
            // The picked-file snapshot is removed on every path, whether the call succeeded or
            // failed.
            source?.delete()
            operationLock.unlock()
        }
    }

    /**
     * This throws on the first failed check, in this order: size, hash, archive readable, package
     * name, signers, version.
     */
    private fun validate(file: File, expectedHash: String): Candidate {
        // Zero-byte files are refused, as are files over MAX_APK_BYTES (262,144,000 bytes).
        require(file.isFile && file.length() in 1..MAX_APK_BYTES) { "APK eksik veya boyutu geçersiz." }
        val actualHash = digest(file)
        require(expectedHash.isBlank() || actualHash == expectedHash) {
            "APK değişmiş veya SHA-256 doğrulaması başarısız. Merkezden yeniden indirin."
        }
        // The deprecated GET_SIGNATURES flag is used on every API level. Signers are compared as
        // sets of certificate strings, so the candidate's signer set must equal the installed
        // app's set exactly.
        @Suppress("DEPRECATION")
        val candidate = checkNotNull(
            context.packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES)
        ) { "Geçerli APK okunamadı." }
        @Suppress("DEPRECATION")
        val current = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNATURES,
        )
        require(candidate.packageName == context.packageName) { "APK başka bir uygulamaya ait." }
        @Suppress("DEPRECATION")
        val candidateSigners = candidate.signatures?.map { it.toCharsString() }?.toSet()
        @Suppress("DEPRECATION")
        val currentSigners = current.signatures?.map { it.toCharsString() }?.toSet()
        // A null or empty signer list is refused even if the installed app also had none.
        require(!candidateSigners.isNullOrEmpty() && candidateSigners == currentSigners) {
            "APK mevcut uygulamayla aynı anahtarla imzalanmamış."
        }
        // On P and later the full long version code is used; below P the legacy int is used.
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) candidate.longVersionCode
            else @Suppress("DEPRECATION") candidate.versionCode.toLong()
        val currentVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) current.longVersionCode
            else @Suppress("DEPRECATION") current.versionCode.toLong()
        // The candidate must be strictly newer, so reinstalling the same version code is refused.
        require(version > currentVersion) { "APK sürümü mevcut sürümden yeni olmalıdır." }
        // versionName falls back to the numeric code, and targetSdk falls back to 0 when
        // applicationInfo is missing.
        return Candidate(version, candidate.versionName ?: version.toString(), candidate.applicationInfo?.targetSdkVersion ?: 0, actualHash)
    }

    /**
     * Everything runs inside runIfCurrentIdentity, and its result is what the caller sees. The
     * clear() resets revision and ack_pending along with all other keys.
     */
    private fun begin(id: String, identity: DeviceIdentity, expiresAt: String?, local: Boolean): Boolean {
        return DeviceStore(context).runIfCurrentIdentity(identity) {
            // This must run before the clear() below, because it reads the outgoing command's
            // phase, message and scope keys.
            retainUnsentTerminalResult()
            abandonSession()
            deleteInstallSnapshot()
            storage.clearCurrent()
            pendingConfirmation = null
            preferences.edit().clear()
                .putString("command_id", id)
                .putString("expires_at", expiresAt)
                .putBoolean("local_update", local)
                .putBoolean("auto_attempted", false)
                .putString("scope_api", identity.apiBaseUrl)
                .putInt("scope_device", identity.deviceId ?: 0)
                .putString("scope_token", identity.token)
                .putString("scope_registration", identity.registrationToken)
                .commit()
        }
    }

    /**
     * Target fields are written before publishing, and the identity is re-checked afterwards
     * because publishing can take a while.
     */
    private fun accept(candidate: Candidate, identity: DeviceIdentity) {
        // This local shadows the property so both requireCurrent calls test the same id.
        val commandId = commandId
        requireCurrent(commandId, identity)
        preferences.edit()
            .putLong("target_version", candidate.version)
            .putString("target_name", candidate.name)
            .putInt("target_sdk", candidate.targetSdk)
            .putString("verified_sha256", candidate.hash)
            .commit()
        val published = storage.publish(apk, candidate.name, candidate.version, candidate.hash)
        requireCurrent(commandId, identity)
        // The phase depends on whether the install grant exists right now. The message also says
        // whether a public Downloads copy was made.
        setState(
            if (canInstall()) "ready" else "permission_required",
            "Güncelleme hazır: ${published.location}. ${
                if (published.isPublicDownload) "Kurulum başlatılabilir."
                else "Downloads kopyası oluşturulamadı; uygulama içinden kurulum kullanılabilir."
            }",
            expectedIdentity = identity,
        )
    }

    /**
     * From O onward this opens this app's own unknown-sources toggle; older versions open the
     * general security settings.
     */
    fun permissionIntent(): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }

    /**
     * Cancelling is refused while the installer UI or session may still deliver a result.
     */
    fun cancelPreparedUpdate(): Pair<Boolean, String> {
        if (!operationLock.tryLock()) return false to "Devam eden güncelleme işlemini bekleyin."
        return try {
            require(phase !in setOf("installing", "manual_install")) {
                "Önce Android kurulum ekranından dönün ve kurulum sonucunu bekleyin."
            }
            // The session is abandoned and the command is marked failed with the default failure
            // status; the published copy is not touched here.
            if (commandId.isNotBlank() && !terminal) {
                abandonSession()
                setState(
                    "failed",
                    "Güncelleme TV'den iptal edildi. APK Downloads'ta korunuyor.",
                )
                true to message
            } else false to "Bekleyen güncelleme yok."
        } catch (exception: Exception) {
            false to (exception.message ?: "Güncelleme iptal edilemedi.")
        } finally {
            operationLock.unlock()
        }
    }

    /**
     * This republishes the prepared package through the storage helper, reading from the private
     * staging file when it exists.
     */
    fun saveToDownloads(): Pair<Boolean, String> {
        if (!operationLock.tryLock()) {
            return false to "Güncelleme işlemi sürüyor; kısa süre sonra tekrar deneyin."
        }
        var snapshot: File? = null
        return try {
            // On the main looper discardStaleIdentity returns true while cleanup is still pending,
            // so this also refuses in that case.
            require(!discardStaleIdentity() && hasPreparedPackage) {
                "Hazır güncelleme yok; merkezden gönderin veya APK seçin."
            }
            require(phase != "installing") { "Android kurulum sonucunu bekleyin." }
            snapshot = verifiedSnapshot(preferStaging = true)
            preferences.edit().putBoolean("manual_requested", true).commit()
            // Validation against the recorded hash provides the name and version that publish
            // needs.
            val candidate = validate(snapshot, preferences.getString("verified_sha256", "").orEmpty())
            val published = storage.publish(snapshot, candidate.name, candidate.version, candidate.hash)
            setState(
                if (canInstall()) "ready" else "permission_required",
                "APK hazır: ${published.location}.",
            )
            // The first value reports whether a public Downloads copy exists, not merely that
            // nothing failed.
            published.isPublicDownload to (
                published.fallbackReason ?: "APK Downloads → VitrinTV klasörüne kaydedildi."
            )
        } catch (exception: Exception) {
            if (exception is CancellationException) throw exception
            false to (exception.message ?: "Downloads kopyası hazırlanamadı.")
        } finally {
            snapshot?.delete()
            operationLock.unlock()
        }
    }

    /**
     * This returns null when the lock is busy or nothing is prepared. On success the snapshot is
     * deliberately kept, and its path is stored so the installer can still read it through the
     * FileProvider authority "<packageName>.updates".
     */
    fun manualInstallIntent(): Intent? {
        if (!operationLock.tryLock()) return null
        var snapshot: File? = null
        return try {
            if (discardStaleIdentity() || commandId.isBlank() || !hasPreparedPackage) return null
            val identity = DeviceStore(context).loadIdentity()
            val commandId = commandId
            require(!expired()) { "Güncelleme komutunun süresi doldu; merkezden yeniden gönderin." }
            preferences.edit().putBoolean("manual_requested", true).commit()
            if (!canInstall()) {
                setState("permission_required", "APK hazır; önce Vitrin TV için uygulama kurma iznini verin.")
                return null
            }
            // Any session install is abandoned so two install paths never run for the same
            // command.
            abandonSession()
            pendingConfirmation = null
            snapshot = verifiedSnapshot()
            val current = storage.current() ?: error("Güncelleme dosyası bulunamadı.")
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.updates", snapshot,
            )
            // The intent points at the private verified snapshot, not the public copy, so a
            // swapped Downloads file is never handed to the installer.
            val intent = storage.manualIntent(
                current.copy(
                    uri = uri,
                    location = "Doğrulanmış kurulum kopyası",
                    isPublicDownload = false,
                )
            )
            // The snapshot path is only recorded if the same command and identity are still
            // current.
            requireCurrent(commandId, identity)
            preferences.edit().putString("install_snapshot", snapshot.path).commit()
            setState(
                "manual_install",
                "Android kurulum ekranı açılıyor. İptal ederseniz aynı APK ile yeniden deneyebilirsiniz.",
            )
            intent
        } catch (exception: Exception) {
            // On failure the unused snapshot is removed, and the state moves to retry if a command
            // is still open.
            snapshot?.delete()
            if (exception is CancellationException) throw exception
            retryAvailable("APK açılamadı: ${exception.message.orEmpty()}")
            null
        } catch (error: Throwable) {
            snapshot?.delete()
            throw error
        } finally {
            operationLock.unlock()
        }
    }

    /**
     * This returns silently when the lock is busy. Callers learn the outcome only from phase and
     * message.
     */
    fun submit(automatic: Boolean = false) {
        if (!operationLock.tryLock()) return
        var sessionId = -1
        var snapshot: File? = null
        // The snapshot stays for the committed session; it is only removed on failure.
        var handedOff = false
        try {
            if (discardStaleIdentity() || commandId.isBlank() || terminal) return
            // A manual call sets manual_requested, which blocks every later automatic attempt for
            // this command.
            if (!automatic) preferences.edit().putBoolean("manual_requested", true).commit()
            if (automatic &&
                (preferences.getBoolean("auto_attempted", false) || preferences.getBoolean("manual_requested", false))
            ) return
            // auto_attempted is committed before the attempt, so a crash during install cannot
            // trigger endless automatic retries.
            if (automatic) preferences.edit().putBoolean("auto_attempted", true).commit()
            if (expired()) throw IllegalArgumentException("Güncelleme komutunun süresi doldu.")
            val identity = DeviceStore(context).loadIdentity()
            val commandId = commandId
            // A device owner skips the unknown-sources grant check.
            val dedicated = DedicatedDeviceManager(context).isDeviceOwner()
            if (!dedicated && !canInstall()) {
                setState(
                    "permission_required",
                    "APK hazır; uygulama kurma iznini TV'den verin.",
                    expectedIdentity = identity,
                )
                return
            }
            abandonSession()
            pendingConfirmation = null
            snapshot = verifiedSnapshot()
            val installer = context.packageManager.packageInstaller
            // setAppPackageName limits the session to this app's own package.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                // From S onward a user prompt is waived only for automatic installs when the mode
                // is not user confirmation; every other case requires user action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(
                        if (automatic && pendingUpdateMode() != UpdateInteractionPolicy.USER_CONFIRMATION) {
                            PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                        } else PackageInstaller.SessionParams.USER_ACTION_REQUIRED,
                    )
                }
            }
            // The session id and snapshot path are recorded before writing, so abandonSession and
            // recovery after a restart can find them.
            sessionId = installer.createSession(params)
            requireCurrent(commandId, identity)
            preferences.edit().putInt("session_id", sessionId)
                .putString("install_snapshot", snapshot.path).commit()
            setState("installing", "Android kurulum sonucu bekleniyor.", expectedIdentity = identity)
            // The whole snapshot is streamed as one base.apk split and fsynced before the session
            // is committed.
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, snapshot.length()).use { output ->
                    snapshot.inputStream().use { it.copyTo(output) }
                    session.fsync(output)
                }
                // The command and session extras let receiveResult drop results from older
                // commands or abandoned sessions.
                val intent = Intent(context, UpdateResultReceiver::class.java)
                    .setAction(ACTION_INSTALL_RESULT)
                    .putExtra("command_id", commandId)
                    .putExtra("session_id", sessionId)
                // From S onward the PendingIntent must be mutable so the installer can fill in
                // status extras. Using sessionId as the request code keeps one PendingIntent per
                // session.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // The identity check and the session commit run as one critical section.
                require(
                    DeviceStore(context).runIfCurrentIdentity(identity) {
                        require(matchesIdentity(identity) && this.commandId == commandId) {
                            "Güncelleme kimliği değişti."
                        }
                        session.commit(
                            PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender
                        )
                    }
                ) { "Cihaz kimliği değişti; kurulum iptal edildi." }
            }
            // From here the session owns the snapshot, so finally leaves it on disk.
            handedOff = true
        } catch (exception: Exception) {
            // A created session is abandoned on any failure; errors while abandoning are ignored.
            if (sessionId >= 0) runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
            if (exception is CancellationException) throw exception
            retryAvailable("Kurulum başlatılamadı: ${exception.message.orEmpty()}")
        } finally {
            if (!handedOff) snapshot?.delete()
            operationLock.unlock()
        }
    }

    // Copies the prepared package to a private snapshot and re-verifies its
    // hash, so an external replacement of the shared copy is rejected.
    private fun verifiedSnapshot(preferStaging: Boolean = false): File {
        // The previous snapshot is deleted first, so at most one recorded snapshot exists at a
        // time.
        deleteInstallSnapshot()
        val shared = storage.current()
        val expectedHash = preferences.getString("verified_sha256", "").orEmpty()
        // Source order: the staging file when preferred and present; otherwise the shared copy,
        // falling back to the staging file if opening it throws; otherwise the staging file.
        val input = when {
            preferStaging && apk.isFile -> apk.inputStream()
            shared != null -> try {
                storage.openInput(shared)
            } catch (_: Throwable) {
                require(apk.isFile) {
                    "Downloads dosyası silinmiş veya erişilemiyor; merkezden yeniden gönderin."
                }
                apk.inputStream()
            }
            else -> apk.inputStream()
        }
        val snapshot = copySnapshot(input)
        return try {
            val candidate = validate(snapshot, expectedHash)
            // With no recorded hash, the first verified snapshot sets the hash and target fields
            // that later checks rely on.
            if (expectedHash.isBlank()) {
                preferences.edit()
                    .putString("verified_sha256", candidate.hash)
                    .putLong("target_version", candidate.version)
                    .putString("target_name", candidate.name)
                    .putInt("target_sdk", candidate.targetSdk)
                    .commit()
            }
            // With no shared copy, the snapshot is published first. Either way, the storage
            // record's hash must equal the hash just computed.
            val current = shared ?: storage.publish(
                snapshot, candidate.name, candidate.version, candidate.hash,
            )
            require(current.sha256 == candidate.hash) {
                "Güncelleme dosyasının kayıtlı hash'i farklı."
            }
            snapshot
        } catch (exception: Exception) {
            snapshot.delete()
            throw exception
        }
    }

    /**
     * This streams into update-packages/install-<uuid>.apk in 64 KiB chunks, closes the input,
     * syncs the file, and deletes the partial file on any failure.
     */
    private fun copySnapshot(input: InputStream): File {
        val directory = File(context.filesDir, "update-packages").apply { mkdirs() }
        val snapshot = File(directory, "install-${UUID.randomUUID()}.apk")
        try {
            input.use { source ->
                snapshot.outputStream().use { target ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        // Checking interruption in the loop lets a cancelled background thread
                        // stop a long copy.
                        if (Thread.currentThread().isInterrupted) {
                            throw InterruptedIOException("APK kopyalama durduruldu.")
                        }
                        val read = source.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The running total is checked before each write. A 250 MiB + 1 byte
                        // stream fails on the chunk that crosses the limit, so the oversized bytes
                        // are never written.
                        require(copied <= MAX_APK_BYTES) { "APK 250 MiB sınırını aşıyor." }
                        // At least 64 MiB must remain free before each chunk is written, not just
                        // once at the start.
                        check(directory.usableSpace >= 64L * 1024L * 1024L) {
                            "Kurulum kopyası için yeterli boş alan yok."
                        }
                        target.write(buffer, 0, read)
                    }
                    // A stream that ends immediately is refused.
                    require(copied > 0) { "APK dosyası boş." }
                    target.fd.sync()
                }
            }
            return snapshot
        } catch (exception: Exception) {
            snapshot.delete()
            throw exception
        }
    }

    /**
     * This is one-shot: the installer's confirmation intent is handed out once and then cleared.
     * It lives only in memory.
     */
    fun confirmationIntent(): Intent? = pendingConfirmation?.also { pendingConfirmation = null }

    /**
     * Meant for when the user comes back from an installer screen. If the phase still shows a
     * manual install or a pending confirmation after reconciling, it moves to retry.
     */
    fun installerReturned() {
        if (!operationLock.tryLock()) return
        try {
            reconcileSafely(false)
            if (phase in setOf("manual_install", "awaiting_user")) {
                retryAvailable(
                    "Kurulum henüz tamamlanmadı. İzin verip aynı APK'yı yeniden açabilir veya diğer kurulum yolunu deneyebilirsiniz."
                )
            }
        } finally {
            operationLock.unlock()
        }
    }

    /**
     * This records a failed launch as a retry if an open command exists; it does nothing when the
     * lock is busy.
     */
    fun launchFailed(detail: String) {
        if (!operationLock.tryLock()) return
        try {
            retryAvailable(detail)
        } finally {
            operationLock.unlock()
        }
    }

    fun reconcile() {
        if (!operationLock.tryLock()) return
        try {
            reconcileSafely(false)
        } finally {
            operationLock.unlock()
        }
    }

    /**
     * This waits for the lock. It restores interrupted publication, deletes orphaned snapshots,
     * reconciles with restart semantics, and then resolves any leftover result ticket.
     */
    fun recoverAfterProcessStart() {
        operationLock.lockInterruptibly()
        try {
            UpdateReconciliationGuard.run(
                {
                    storage.recoverInterruptedPublication()
                    // Canonical paths keep the active snapshot and only delete matching names
                    // directly inside update-packages.
                    val activeSnapshot = preferences.getString("install_snapshot", null)?.let { File(it).canonicalFile }
                    val directory = File(context.filesDir, "update-packages").canonicalFile
                    directory.listFiles().orEmpty()
                        .filter { INSTALL_SNAPSHOT.matches(it.name) &&
                            it.canonicalFile.let { file -> file.parentFile == directory && file != activeSnapshot } }
                        .forEach { it.delete() }
                    // Passing true lets phases that cannot survive a restart (downloading, manual
                    // install, awaiting user) be resolved.
                    reconcileSafely(recoverInterruptedDownload = true)
                    // A result ticket left by an interrupted receiver is exposed
                    // as a retry instead of submitting again.
                    val saved = context.getSharedPreferences("update_installer_result", Context.MODE_PRIVATE)
                    // A ticket matching the current command and session means that result was
                    // never processed.
                    if (!terminal && saved.getString("command", null) == commandId &&
                        saved.getInt("session", -2) == preferences.getInt("session_id", -1)
                    ) retryAvailable("Kurulum sonucu kesintiye uğradı. Hazır APK'yı yeniden açabilirsiniz.")
                    // The ticket is cleared whether or not it matched.
                    saved.edit().clear().commit()
                },
                { exception ->
                    Log.w(TAG, "Update file recovery failed; player remains available.", exception)
                    // The player keeps running. An open command is moved to retry so the user can
                    // continue another way.
                    if (commandId.isNotBlank() && !terminal) {
                        retryAvailable(
                            "Güncelleme dosyası yeniden açılmalı. Diğer kurulum yöntemlerinden devam edebilirsiniz."
                        )
                    }
                },
            )
        } finally {
            operationLock.unlock()
        }
    }

    /**
     * Identity and command are captured before the guard so the error handler can tell whether the
     * same command is still current.
     */
    private fun reconcileSafely(recoverInterruptedDownload: Boolean) {
        val identity = DeviceStore(context).loadIdentity()
        val commandId = commandId
        UpdateReconciliationGuard.run(
            {
                if (discardStaleIdentity() || this.commandId.isBlank()) return@run
                // A running version at or past the target, as judged by the policy, completes the
                // command with success status.
                if (UpdateProgressPolicy.isTargetInstalled(BuildConfig.VERSION_CODE.toLong(),
                        preferences.getLong("target_version", 0L).takeIf { it > 0 })
                ) {
                    if (phase != "completed") {
                        setState("completed", "Güncelleme kuruldu: ${BuildConfig.VERSION_NAME}", PackageInstaller.STATUS_SUCCESS, identity)
                    }
                } else if (!terminal) {
                    // Expiry wins over every other non-terminal phase.
                    if (expired()) {
                        abandonSession()
                        setState(
                            "failed",
                            "Güncelleme komutunun süresi doldu. Dosya Downloads'ta korunur; yeni komut veya yerel APK seçimiyle devam edebilirsiniz.",
                            expectedIdentity = identity,
                        )
                    } else if (phase == "permission_required" && canInstall()) {
                        setState(
                            "ready",
                            "Kurulum izni verildi. Hazır APK ile devam edebilirsiniz.",
                            expectedIdentity = identity,
                        )
                    } else if (phase == "installing") {
                        // A session id of -1, or one the system no longer knows, yields null; the
                        // policy then decides from existence, restart, sealed and active flags.
                        val session = context.packageManager.packageInstaller
                            .getSessionInfo(preferences.getInt("session_id", -1))
                        if (UpdateProgressPolicy.shouldRetryInstallSession(
                                session != null,
                                recoverInterruptedDownload,
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && session != null) session.isSealed else null,
                                session?.isActive == true,
                            )
                        ) retryAvailable("Kurulum kesildi. Hazır APK ile yeniden deneyin veya diğer kurulum yolunu seçin.")
                    } else if (recoverInterruptedDownload && phase in setOf("manual_install", "awaiting_user")) {
                        retryAvailable("Güncelleme dosyası hazır. TV'de kurulumu yeniden açabilirsiniz.")
                    } else if (recoverInterruptedDownload && phase == "downloading") {
                        setState(
                            "failed",
                            "İndirme kesildi; merkezden yeniden gönderin.",
                            expectedIdentity = identity,
                        )
                    }
                }
            },
            { exception ->
                Log.w(TAG, "Update reconciliation failed; player remains available.", exception)
                // The retry message is only written if the command and identity did not change
                // while reconciling.
                if (commandId.isNotBlank() && commandId == this.commandId &&
                    matchesIdentity(identity) && !terminal
                ) retryAvailable(
                    "Android kurulum servisi okunamadı. APK'yı dosyadan açmayı deneyin: ${exception.message.orEmpty()}"
                )
            },
        )
    }

    /**
     * This waits for the lock. Results for another command, another session, an action mismatch or
     * an already terminal state are ignored.
     */
    fun receiveResult(intent: Intent) {
        operationLock.withLock {
            if (discardStaleIdentity()) return
            val identity = DeviceStore(context).loadIdentity()
            if (intent.action != ACTION_INSTALL_RESULT ||
                intent.getStringExtra("command_id") != commandId ||
                intent.getIntExtra("session_id", -2) != preferences.getInt("session_id", -1) ||
                terminal
            ) return
            val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            when (status) {
                // The confirmation intent is kept in memory for confirmationIntent to hand to the
                // UI.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    pendingConfirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT)
                    setState(
                        "awaiting_user",
                        "Android kurulum onayı bekleniyor. TV'de üç kez OK → Bekleyen güncellemeyi aç.",
                        status,
                        identity,
                    )
                }
                // Every status other than pending action or success becomes retry_available, and
                // the installer's message is included.
                PackageInstaller.STATUS_SUCCESS -> setState("completed", "APK başarıyla kuruldu.", status, identity)
                else -> retryAvailable(
                    "Kurulum tamamlanmadı: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()}. " +
                        "APK korunuyor; yeniden deneyebilir veya dosyadan açabilirsiniz."
                )
            }
        }
    }

    /**
     * Under the lock this reconciles, possibly auto-submits, and snapshots any pending
     * acknowledgement. Network calls then happen without the lock.
     */
    fun flushResult(identity: DeviceIdentity) {
        if (!operationLock.tryLock()) return
        var remoteResult: ResultSnapshot? = null
        try {
            reconcileSafely(recoverInterruptedDownload = false)
            if (matchesIdentity(identity) && DeviceStore(context).loadIdentity() == identity) {
                    if (UpdateProgressPolicy.shouldAutoSubmit(phase, preferences.getBoolean("auto_attempted", false)) &&
                        !preferences.getBoolean("manual_requested", false) &&
                        pendingUpdateMode() != UpdateInteractionPolicy.USER_CONFIRMATION
                    ) submit(automatic = true)
                    // Only remote commands with a pending acknowledgement and a non-blank token
                    // are reported.
                    if (!preferences.getBoolean("local_update", false) &&
                        preferences.getBoolean("ack_pending", false) &&
                        identity.token.isNotBlank()
                    ) {
                        remoteResult = ResultSnapshot(
                            commandId,
                            preferences.getLong("revision", 0L),
                            UpdateProgressPolicy.resultFor(phase),
                            message,
                        )
                    }
            }
        } finally {
            operationLock.unlock()
        }

        // Older retained results go first. The current result is not sent unless all of them were
        // cleared, which keeps server-side order.
        val retainedFlushComplete = flushRetainedResults(identity)
        val snapshot = remoteResult ?: return
        if (!retainedFlushComplete) return
        operationLock.lockInterruptibly()
        // This re-checks under the lock that nothing changed between the snapshot and the network
        // call.
        val stillPending = try {
            matchesIdentity(identity) && DeviceStore(context).loadIdentity() == identity &&
                commandId == snapshot.id &&
                preferences.getLong("revision", 0L) == snapshot.revision &&
                preferences.getBoolean("ack_pending", false)
        } finally {
            operationLock.unlock()
        }
        if (!stillPending) return
        // The lock is not held across the network call; the revision check
        // below discards an acknowledgement that has become stale.
        val rejected = try {
            api.acknowledgeCommand(identity, snapshot.id, snapshot.result, snapshot.detail)
            false
        } catch (exception: ApiException) {
            if (exception.statusCode !in setOf(404, 409)) throw exception
            true
        }
        operationLock.lockInterruptibly()
        try {
            // This only applies if the revision is unchanged. When the state moved on meanwhile,
            // ack_pending stays set so the newer state is sent next time.
            DeviceStore(context).runIfCurrentIdentity(identity) {
                if (matchesIdentity(identity) && commandId == snapshot.id &&
                    preferences.getLong("revision", 0L) == snapshot.revision
                ) {
                    // Marking failed here bumps the revision and sets ack_pending again, so the
                    // failure itself is reported on the next flush.
                    if (rejected && !terminal) {
                        setState(
                            "failed",
                            "Merkezde güncelleme komutu artık geçerli değil. APK Downloads'ta korunur.",
                            expectedIdentity = identity,
                        )
                    } else {
                        // Terminal results are also saved through DeviceStore before the
                        // acknowledgement flag is cleared.
                        if (terminal) {
                            DeviceStore(context).saveCommandResult(
                                snapshot.id, snapshot.result, snapshot.detail,
                            )
                        }
                        preferences.edit().putBoolean("ack_pending", false).commit()
                    }
                }
            }
        } finally {
            operationLock.unlock()
        }
    }

    /**
     * This throws unless the command id, the recorded scope and the stored identity all still
     * match.
     */
    private fun requireCurrent(id: String, identity: DeviceIdentity) {
        require(commandId == id && matchesIdentity(identity) &&
            DeviceStore(context).loadIdentity() == identity
        ) { "Cihaz kimliği değişti; eski güncelleme uygulanmadı." }
    }

    // Keeps the unacknowledged terminal result of a remote command that is
    // about to be replaced, so it can still be reported later.
    private fun retainUnsentTerminalResult() {
        // Only a remote command's terminal result that has not been acknowledged is kept.
        if (!terminal || !preferences.getBoolean("ack_pending", false) ||
            preferences.getBoolean("local_update", false)
        ) return
        val retained = context.getSharedPreferences("remote_update_results", Context.MODE_PRIVATE)
        val queue = JSONArray(retained.getString("entries", "[]"))
        val entry = JSONObject()
            .put("id", commandId)
            .put("status", UpdateProgressPolicy.resultFor(phase))
            .put("message", message)
            .put("api", preferences.getString("scope_api", ""))
            .put("device", preferences.getInt("scope_device", 0))
            .put("token", preferences.getString("scope_token", ""))
            .put("registration", preferences.getString("scope_registration", ""))
        // Duplicates are detected by id and scope only, so a second entry for the same command is
        // skipped even if its status differs.
        val key = listOf("id", "api", "device", "token", "registration")
        if ((0 until queue.length()).any { index ->
            key.all { queue.getJSONObject(index).optString(it) == entry.optString(it) }
        }) return
        // At 100 entries this throws, which makes begin fail, so a new command is refused until
        // the queue is flushed.
        require(queue.length() < 100) {
            "Bekleyen güncelleme sonuçları için önce merkez bağlantısını yenileyin."
        }
        queue.put(entry)
        check(retained.edit().putString("entries", queue.toString()).commit()) {
            "Önceki güncelleme sonucu saklanamadı."
        }
    }

    /**
     * This returns true only when every in-scope entry was accepted or rejected with 404/409 and
     * the rewritten queue was committed.
     */
    private fun flushRetainedResults(identity: DeviceIdentity): Boolean {
        if (identity.token.isBlank() || DeviceStore(context).loadIdentity() != identity) return false
        val retained = context.getSharedPreferences("remote_update_results", Context.MODE_PRIVATE)
        operationLock.lockInterruptibly()
        // In-scope entries are read under the lock, then sent without it.
        val results = try {
            if (DeviceStore(context).loadIdentity() != identity) return false
            val queue = JSONArray(retained.getString("entries", "[]"))
            (0 until queue.length()).map { queue.getJSONObject(it) }.filter { it.inScope(identity) }
        } finally {
            operationLock.unlock()
        }
        // Remove one retained copy only after the server accepts that exact copy.
        val accepted = mutableMapOf<String, Int>()
        var complete = true
        for (result in results) {
            // A change of identity stops sending, and the remaining entries stay queued.
            if (DeviceStore(context).loadIdentity() != identity) {
                complete = false
                break
            }
            try {
                api.acknowledgeCommand(
                    identity,
                    result.getString("id"),
                    result.getString("status"),
                    result.getString("message"),
                )
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                // Any error other than a 404/409 ApiException stops the loop. Unsent entries stay
                // queued and the flush counts as incomplete.
                if (exception !is ApiException || exception.statusCode !in setOf(404, 409)) {
                    complete = false
                    break
                }
            }
            val key = result.toString()
            accepted[key] = (accepted[key] ?: 0) + 1
        }
        operationLock.lockInterruptibly()
        val committed = try {
            DeviceStore(context).runIfCurrentIdentity(identity) {
                // The queue is re-read so entries added during the network calls
                // are kept; only accepted copies and out-of-scope entries go.
                val current = JSONArray(retained.getString("entries", "[]"))
                val remaining = JSONArray()
                for (index in 0 until current.length()) {
                    val entry = current.getJSONObject(index)
                    if (!entry.inScope(identity)) continue
                    val key = entry.toString()
                    val remainingAcceptedCopies = accepted[key] ?: 0
                    if (remainingAcceptedCopies > 0) accepted[key] = remainingAcceptedCopies - 1
                    else remaining.put(entry)
                }
                check(retained.edit().putString("entries", remaining.toString()).commit()) {
                    "Güncelleme sonuç kuyruğu saklanamadı."
                }
            }
        } finally {
            operationLock.unlock()
        }
        // When the rewrite did not run, the flush is reported as incomplete.
        if (!committed) return false
        return complete
    }

    /**
     * A queued entry belongs to an identity only if all four scope fields are equal.
     */
    private fun JSONObject.inScope(identity: DeviceIdentity): Boolean =
        optString("api") == identity.apiBaseUrl &&
            optInt("device") == (identity.deviceId ?: 0) &&
            optString("token") == identity.token &&
            optString("registration") == identity.registrationToken

    /**
     * This compares the four scope keys that begin wrote with the given identity; cleared
     * preferences return the defaults instead.
     */
    private fun matchesIdentity(identity: DeviceIdentity): Boolean =
        preferences.getString("scope_api", null) == identity.apiBaseUrl &&
            preferences.getInt("scope_device", -1) == (identity.deviceId ?: 0) &&
            preferences.getString("scope_token", null) == identity.token &&
            preferences.getString("scope_registration", null) == identity.registrationToken

    /**
     * Returns true when stale work was dropped or scheduled for dropping. Returns false when there
     * is none or the lock is busy, leaving cleanup to a later caller.
     */
    fun discardStaleIdentity(): Boolean {
        val identity = DeviceStore(context).loadIdentity()
        val hasStaleWork = commandId.isNotBlank() && !matchesIdentity(identity)
        if (!hasStaleWork) return false
        // On the main thread this returns true right away, before the background cleanup has run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main looper the cleanup runs in the background and
            // re-checks the identity under the lock.
            resultScope.launch { discardStaleIdentity() }
            return true
        }
        if (!operationLock.tryLock()) return false
        return try {
            val store = DeviceStore(context)
            val current = store.loadIdentity()
            var discarded = false
            // The identity is reloaded and the check repeated inside runIfCurrentIdentity, so
            // cleanup never removes work of the identity that is now current.
            store.runIfCurrentIdentity(current) {
                if (commandId.isNotBlank() && !matchesIdentity(current)) {
                    abandonSession()
                    pendingConfirmation = null
                    deleteInstallSnapshot()
                    apk.delete()
                    storage.clearCurrent()
                    preferences.edit().clear().commit()
                    discarded = true
                }
            }
            discarded
        } finally {
            operationLock.unlock()
        }
    }

    /**
     * The key is removed before abandoning, and errors from abandonSession are ignored.
     */
    private fun abandonSession() {
        val sessionId = preferences.getInt("session_id", -1)
        preferences.edit().remove("session_id").commit()
        if (sessionId >= 0) runCatching {
            context.packageManager.packageInstaller.abandonSession(sessionId)
        }
    }

    /**
     * Only files directly in update-packages named install-*.apk are deleted. The stored path key
     * is removed in every case.
     */
    private fun deleteInstallSnapshot() {
        val path = preferences.getString("install_snapshot", null) ?: return
        val snapshot = File(path)
        val directory = File(context.filesDir, "update-packages").canonicalFile
        if (snapshot.canonicalFile.parentFile == directory &&
            snapshot.name.startsWith("install-") && snapshot.extension == "apk"
        ) snapshot.delete()
        preferences.edit().remove("install_snapshot").commit()
    }

    /**
     * A local update never expires. For remote ones, a throwaway DeviceCommand carrying only
     * expires_at reuses its expiry check.
     */
    private fun expired(): Boolean {
        return !preferences.getBoolean("local_update", false) &&
            DeviceCommand("", "", JSONObject(), preferences.getString("expires_at", null))
                .isExpired(ServerClock(context).nowMs())
    }

    /**
     * The prepared package's target SDK is used, which is 0 when none is recorded.
     */
    private fun pendingUpdateMode(): String =
        updateMode(context, preferences.getInt("target_sdk", 0))

    /**
     * This does nothing without an open, non-terminal command; otherwise it drops any session and
     * pending confirmation first.
     */
    private fun retryAvailable(detail: String) {
        if (commandId.isBlank() || terminal) return
        abandonSession()
        pendingConfirmation = null
        setState("retry_available", detail)
    }

    /**
     * The default status is STATUS_FAILURE for "failed" and -1 otherwise. The default identity is
     * loaded at call time.
     */
    private fun setState(
        value: String,
        detail: String,
        status: Int = if (value == "failed") PackageInstaller.STATUS_FAILURE else -1,
        expectedIdentity: DeviceIdentity = DeviceStore(context).loadIdentity(),
    ) {
        DeviceStore(context).runIfCurrentIdentity(expectedIdentity) {
            // A caller holding an outdated identity cannot write into a newer command's state.
            if (!matchesIdentity(expectedIdentity)) return@runIfCurrentIdentity
            // The message is cut to 1000 characters, revision goes up by one (for example 4 to 5),
            // and ack_pending is set only for remote commands.
            preferences.edit()
                .putString("phase", value)
                .putString("last_message", detail.take(1000))
                .putInt("last_status", status)
                .putLong("last_result_at", System.currentTimeMillis())
                .putLong("revision", preferences.getLong("revision", 0L) + 1L)
                .putBoolean("ack_pending", !preferences.getBoolean("local_update", false))
                .commit()
            // Terminal phases drop the staging file and snapshot; the published copy is left alone
            // here.
            if (UpdateProgressPolicy.isTerminal(value)) {
                pendingConfirmation = null
                apk.delete()
                deleteInstallSnapshot()
            }
        }
    }

    /**
     * This produces the same lowercase 64-character hex form that SHA256 accepts.
     */
    private fun digest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two hex digits, with negative bytes treated as unsigned, so -1 gives
        // "ff".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "VitrinTV"
        /**
         * 250 MiB is 262,144,000 bytes, used for the download limit, validation and snapshot
         * copies.
         */
        private const val MAX_APK_BYTES = 250L * 1024L * 1024L

        /**
         * The lock lives in the companion, so it is shared by every instance in the process.
         */
        private val operationLock = ReentrantLock()

        /**
         * This collects device-owner, install-grant and silent-update flags and lets
         * UpdateInteractionPolicy choose the mode. The default target SDK is this app's own.
         */
        fun updateMode(context: Context, targetSdk: Int = context.applicationInfo.targetSdkVersion): String {
            val dedicated = DedicatedDeviceManager(context).isDeviceOwner()
            val canInstall = runCatching {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    context.packageManager.canRequestPackageInstalls()
            }.getOrDefault(false)
            val canUpdateSilently = runCatching {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    context.checkSelfPermission(
                        Manifest.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION,
                    ) == PackageManager.PERMISSION_GRANTED
            }.getOrDefault(false)
            return UpdateInteractionPolicy.mode(
                dedicated, Build.VERSION.SDK_INT, targetSdk, canInstall, canUpdateSilently,
            )
        }
        /**
         * Kept only in memory, so a process restart loses it and reconciliation turns the phase
         * into a retry.
         */
        @Volatile private var pendingConfirmation: Intent? = null
        private val SHA256 = Regex("[a-f0-9]{64}")
        // Matches only the random install snapshot names created by copySnapshot.
        private val INSTALL_SNAPSHOT = Regex(
            "install-[0-9a-f-]{36}\\.apk",
        )
        const val ACTION_INSTALL_RESULT = "com.lormerix.tv.INSTALL_RESULT"
        /**
         * SupervisorJob keeps one failed job from cancelling the others; the work runs on the IO
         * dispatcher.
         */
        private val resultScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * The ticket is committed synchronously before the job starts, so recoverAfterProcessStart
         * can still find it if the process dies. finished() is called right after launching, not
         * after processing.
         */
        internal fun receiveAsync(context: Context, intent: Intent, finished: () -> Unit) {
            val results = context.getSharedPreferences("update_installer_result", Context.MODE_PRIVATE)
            val ticket = UUID.randomUUID().toString()
            results.edit()
                .putString("ticket", ticket)
                .putString("command", intent.getStringExtra("command_id"))
                .putInt("session", intent.getIntExtra("session_id", -2))
                .commit()
            resultScope.launch {
                try {
                    // A newer result replaces this ticket and is handled by its own job.
                    if (results.getString("ticket", null) != ticket) return@launch
                    val installer = AppUpdateInstaller(context, PlayerApiClient(context))
                    installer.receiveResult(intent)
                    installer.flushResult(DeviceStore(context).loadIdentity())
                    // The ticket is cleared only if no newer broadcast replaced it.
                    if (results.getString("ticket", null) == ticket) results.edit().clear().commit()
                } catch (exception: Exception) {
                    if (exception is CancellationException) throw exception
                    // A failure leaves the ticket in place for recovery at the next process start.
                    Log.w(TAG, "Background update result processing failed; it remains queued.", exception)
                }
            }
            finished()
        }
    }
}
