/*
 * Manages the app's role as a TV HOME candidate and removes old kiosk or launcher settings,
 * reporting status as JSON or as success/message pairs. State lives in the dedicated_device shared
 * preferences and in the enabled state of the home alias component, and homeCandidateEnabled
 * requires both. The public HOME actions pause the player through PlayerStartupSettings.
 * requestHomeSelection and openSystemHome stop unless disable succeeds. requestHomeSelection
 * enables the alias, opens a system selector and leaves a pending flag, and finishHomeSelection
 * must run afterwards to keep or roll back the candidate depending on what the user picked.
 */
package com.lormerix.tv

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import org.json.JSONObject

class DedicatedDeviceManager(private val context: Context) {
    /**
     * Nullable because the service lookup may fail; uses go through runCatching, or through a
     * device-owner check that already proved it non-null.
     */
    private val policy = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
    /**
     * Admin component passed to the device policy calls that clear preferred activities and read
     * or write the lock-task list.
     */
    private val admin = ComponentName(context, SimitDeviceAdminReceiver::class.java)
    private val preferences = context.getSharedPreferences("dedicated_device", Context.MODE_PRIVATE)
    /**
     * Toggling this alias component's enabled state is how the app becomes or stops being a HOME
     * candidate.
     */
    private val homeAlias = ComponentName(context, "${context.packageName}.PlayerHomeAlias")

    /**
     * True only when the stored opt-in is set and the alias is explicitly enabled; a component
     * left in its default state reads as not enabled, and any package manager error gives false.
     */
    fun homeCandidateEnabled(): Boolean {
        return preferences.getBoolean("home_opt_in", false) &&
            runCatching { context.packageManager.getComponentEnabledSetting(homeAlias) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }
                .getOrDefault(false)
    }

    fun homeSelectionPending(): Boolean {
        return preferences.getBoolean("home_selection_pending", false)
    }

    fun isDeviceOwner(): Boolean {
        return runCatching { policy?.isDeviceOwnerApp(context.packageName) == true }.getOrDefault(false)
    }

    /**
     * Checked in order, first match wins: device owner, then Android before 10, which has no
     * background launch restriction, then overlay permission. For example, an Android 11 box with
     * overlay granted and no device owner gives overlay.
     */
    fun launchPermission(): String {
        if (isDeviceOwner()) return "device_owner"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "legacy_android"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && runCatching { Settings.canDrawOverlays(context) }.getOrDefault(false)) {
            return "overlay"
        }
        return "unavailable"
    }

    fun canLaunchFromBackground(): Boolean = launchPermission() != "unavailable"

    /**
     * Fixed keys are written, then every launch telemetry key is copied in, then the remaining
     * keys. JSONObject.put replaces existing keys, so a telemetry key with an earlier name
     * overrides it, while the later keys win over telemetry.
     */
    fun capabilities(): JSONObject {
        val settings = PlayerStartupSettings(context)
        val playerPolicy = settings.policy()
        val recoveryAvailable = canLaunchFromBackground()
        return JSONObject().apply {
            put("version", 4)
            put("safe_installation", true)
            put("can_setup_home", false)
            put("can_enable_kiosk", false)
            put("auto_start_player", playerPolicy.autoStartEnabled)
            put("foreground_recovery_enabled", playerPolicy.foregroundRecoveryEnabled)
            put("can_configure_player", true)
            put("can_recover_player", recoveryAvailable)
            // Enabled only if a launch path exists and both policy flags are on; for example,
            // overlay granted but autostart off gives false.
            put(
                "recovery_enabled",
                recoveryAvailable && playerPolicy.autoStartEnabled && playerPolicy.foregroundRecoveryEnabled
            )
            put("launch_permission", launchPermission())
            val launchTelemetry = settings.launchTelemetry()
            val keys = launchTelemetry.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, launchTelemetry.get(key))
            }
            put(
                "device_admin_supported",
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN)
            )
            put("device_owner", isDeviceOwner())
            put("default_home", isDefaultHome())
            put("home_candidate_enabled", homeCandidateEnabled())
            put("kiosk_enabled", false)
            put("legacy_cleanup_error", legacyCleanupError())
            // Rebooting through device policy needs device owner and Android 7 or later.
            put("can_reboot", isDeviceOwner() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            put("can_launch_app", recoveryAvailable)
            put("update_mode", AppUpdateInstaller.updateMode(context))
            // Before Android 8 there is no per-app install permission to query, so the value is
            // true; a query that throws gives false.
            put(
                "install_permission",
                runCatching {
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                        context.packageManager.canRequestPackageInstalls()
                }.getOrDefault(false)
            )
        }
    }

    /**
     * True only when the activity the HOME intent resolves to by default belongs to this package;
     * false on any error.
     */
    fun isDefaultHome(): Boolean {
        return runCatching {
            val resolved = context.packageManager.resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
            resolved?.activityInfo?.packageName == context.packageName
        }.getOrDefault(false)
    }

    /**
     * Same lookup as isDefaultHome, but returns the package name, or a fixed not-found text when
     * nothing resolves or the lookup throws.
     */
    fun resolvedHomePackage(): String {
        return runCatching {
            val resolved = context.packageManager.resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
            resolved?.activityInfo?.packageName ?: "Bulunamadı"
        }.getOrDefault("Bulunamadı")
    }

    fun legacyCleanupError(): String {
        return preferences.getString("legacy_cleanup_error", "") ?: ""
    }

    /**
     * Always refuses; the returned text points the user to the local on-device menu instead.
     */
    fun enable(): Pair<Boolean, String> {
        return false to "Uzaktan launcher/kiosk ataması kapalıdır. HOME seçimi yalnız TV'de üç kez OK menüsünden ve Android onayıyla yapılabilir."
    }

    /**
     * Undoes old kiosk and launcher state. After a run with no errors, the complete flag makes
     * later calls return success at once. Each step runs even if earlier ones failed, and the
     * collected errors decide the result.
     */
    fun disable(activity: Activity? = null): Pair<Boolean, String> {
        if (preferences.getBoolean("legacy_cleanup_complete", false)) {
            return true to "Eski launcher/kiosk ayarları temiz; yerel HOME tercihi korunuyor."
        }
        val errors = mutableListOf<String>()

        // Runs one cleanup step and records its failure instead of aborting the rest.
        fun attempt(name: String, block: () -> Unit) {
            runCatching(block).onFailure { error -> errors += "$name: ${error.message.orEmpty()}" }
        }

        // Device-owner status gates the policy-only steps. Failing to read it is itself recorded,
        // so cleanup is not marked complete.
        val manageable = runCatching { policy?.isDeviceOwnerApp(context.packageName) == true }
            .onFailure { error -> errors += "Cihaz yönetimi durumu: ${error.message.orEmpty()}" }
            .getOrDefault(false)
        if (manageable) {
            // Lock task is stopped first so that the later check that lock mode has ended can
            // pass; with no activity given, this step does nothing.
            attempt("Eski kiosk kilidi") {
                if (activity != null && isInLockTaskMode()) activity.stopLockTask()
            }
            attempt("Eski HOME ataması") {
                policy!!.clearPackagePersistentPreferredActivities(admin, context.packageName)
            }
            attempt("Eski kiosk izni") {
                removeOwnLockTaskPackage(
                    context.packageName,
                    {
                        // The lock-task list read needs Android 8. On older versions the check
                        // throws, the step is recorded as failed and no package's entry is
                        // changed.
                        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            "Android 8 öncesinde eski kiosk izin listesi güvenle okunamıyor; diğer uygulamaların izinleri değiştirilmedi."
                        }
                        policy!!.getLockTaskPackages(admin)
                    },
                    { remaining ->
                        policy!!.setLockTaskPackages(admin, remaining)
                    }
                )
            }
            // If the device is still in lock mode, the recorded error keeps cleanup incomplete, so
            // it is retried on a later call.
            attempt("Kiosk çıkış kontrolü") {
                check(!isInLockTaskMode()) {
                    "Eski kiosk kilidi sürüyor; uygulamayı TV'de açıp tekrar deneyin."
                }
            }
        }
        // Preferred activities are cleared only when the app is not an opted-in HOME candidate, so
        // a HOME choice made locally survives.
        if (!homeCandidateEnabled()) {
            attempt("Uygulamanın eski ana ekran tercihi") {
                context.packageManager.clearPackagePreferredActivities(context.packageName)
            }
        }

        val summary = errors.joinToString("\n")
        // apply writes asynchronously. The complete flag is set only when no step failed, and the
        // error summary is overwritten, becoming empty on success.
        preferences.edit()
            .putBoolean("kiosk_enabled", false)
            .putBoolean("legacy_cleanup_complete", errors.isEmpty())
            .putString("legacy_cleanup_error", summary)
            .apply()
        return if (errors.isEmpty()) {
            true to "Eski launcher/kiosk ayarları temiz; yerel HOME tercihi korunuyor."
        } else {
            false to "Eski launcher/kiosk ayarları tamamen temizlenemedi:\n$summary"
        }
    }

    /**
     * Requires a clean disable and a fallback home to return to, then tries each selector intent
     * in order until one opens.
     */
    fun requestHomeSelection(activity: Activity, openSelector: (Intent) -> Unit): Pair<Boolean, String> {
        PlayerStartupSettings(context).pauseForMaintenance("home_selection")
        val cleanup = disable(activity)
        if (!cleanup.first) return cleanup
        val previousHome = runCatching { resolveSystemHomeIntent() }.getOrNull()
            ?: return false to "Geri dönülebilecek TV ana ekranı bulunamadı. HOME adaylığı açılmadı."
        val selectionIntents = homeSelectionIntents()
        if (selectionIntents.isEmpty()) {
            return false to "Bu TV Android HOME seçim ekranını sunmuyor. HOME adaylığı açılmadı; üretici ana ekranı korundu."
        }
        val previousCandidateEnabled = homeCandidateEnabled()
        var lastError: Exception? = null
        // Each intent is one transaction: save the previous home and candidate state, enable the
        // alias, open the selector, and roll back on any failure. Success returns at once; a plain
        // failure moves on to the next intent.
        for (selectionIntent in selectionIntents) try {
            HomeSelectionTransaction.open(
                {
                    // commit plus check means that unsaved state throws before the alias is
                    // enabled, which triggers the rollback. The component is non-null because
                    // resolveSystemHomeIntent sets one on every intent it returns.
                    preferences.edit()
                        .putString("local_previous_home_package", previousHome.component!!.packageName)
                        .putString("local_previous_home_class", previousHome.component!!.className)
                        .putBoolean("home_selection_previous_enabled", previousCandidateEnabled)
                        .putBoolean("home_selection_pending", true)
                        .commit()
                        .let { saved -> check(saved) { "HOME seçim bilgisi kaydedilemedi." } }
                    setHomeCandidateEnabled(true)
                },
                { openSelector(selectionIntent) },
                {
                    // Rollback restores the candidate state captured before this attempt and
                    // clears the pending flag.
                    setHomeCandidateEnabled(previousCandidateEnabled)
                    preferences.edit().putBoolean("home_selection_pending", false).commit()
                        .let { saved -> check(saved) { "HOME seçim geri dönüşü kaydedilemedi." } }
                }
            )
            return true to "Android HOME seçim ekranı açıldı. Simit Teknesi TV'yi seçerseniz HOME tuşu yayını açar."
        } catch (error: Exception) {
            lastError = error
            // Suppressed exceptions mean the rollback itself failed.
            if (error.suppressed.any()) {
                // A failed rollback ends the loop instead of trying another intent on partly
                // restored state.
                return false to "HOME seçim ekranı açılamadı ve önceki adaylık tamamen geri alınamadı: ${error.message.orEmpty()}. Üç kez OK → HOME seçimini geri al / TV ana ekranı veya Android ana ekran ayarlarını kullanın."
            }
        }
        // Reached when every intent failed and each rollback succeeded; only the last error's
        // message is shown.
        return false to "HOME seçim ekranı açılamadı; önceki tercih geri alındı: ${lastError?.message.orEmpty()}"
    }

    /**
     * Returns null when nothing is pending. If this app did not become the default HOME, the
     * candidate state returns to what it was before the request. The pending flag is cleared
     * either way.
     */
    fun finishHomeSelection(): Pair<Boolean, String>? {
        if (!homeSelectionPending()) return null
        return runCatching {
            val selectedHome = isDefaultHome()
            val previousCandidateEnabled = preferences.getBoolean("home_selection_previous_enabled", false)
            if (!selectedHome) setHomeCandidateEnabled(previousCandidateEnabled)
            preferences.edit().putBoolean("home_selection_pending", false).commit()
                .let { saved -> check(saved) { "HOME seçim sonucu kaydedilemedi." } }
            when {
                selectedHome -> true to "Simit Teknesi TV varsayılan HOME seçildi. Geri almak için üç kez OK menüsünü kullanın."
                previousCandidateEnabled -> false to "Simit Teknesi TV varsayılan HOME seçilmedi; önceki adaylık korundu."
                else -> false to "Simit Teknesi TV varsayılan HOME seçilmedi; HOME adaylığı geri kapatıldı."
            }
        }.getOrElse { error ->
            false to "HOME seçimi doğrulanamadı: ${error.message.orEmpty()}"
        }
    }

    /**
     * Turning the alias off also clears this package's preferred activities and the opt-in.
     * openSystemHome then pauses the player again and reruns disable.
     */
    fun undoHomeSelection(activity: Activity): Pair<Boolean, String> {
        PlayerStartupSettings(context).pauseForMaintenance("home_selection_undo")
        return runCatching {
            setHomeCandidateEnabled(false)
            preferences.edit().putBoolean("home_selection_pending", false).commit()
                .let { saved -> check(saved) { "HOME seçimi geri dönüşü kaydedilemedi." } }
            val (opened, message) = openSystemHome(activity)
            opened to if (opened) {
                "Simit Teknesi HOME adaylığı kapatıldı. $message"
            } else {
                "HOME adaylığı kapatıldı; TV ana ekranını Android ayarlarından seçin. $message"
            }
        }.getOrElse { error ->
            false to "HOME seçimi tamamen geri alınamadı: ${error.message.orEmpty()}. Android ayarlarından üretici ana ekranını seçin."
        }
    }

    /**
     * On enable, the opt-in is saved before the component changes; on disable, it is cleared
     * after. A failure partway through enabling therefore leaves homeCandidateEnabled false.
     * Disabling also clears this package's preferred activities, dropping a default-home choice
     * pointing here.
     */
    private fun setHomeCandidateEnabled(enabled: Boolean) {
        if (enabled) {
            preferences.edit().putBoolean("home_opt_in", true).commit()
                .let { saved -> check(saved) { "HOME tercihi kaydedilemedi." } }
        }
        context.packageManager.setComponentEnabledSetting(
            homeAlias,
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        if (!enabled) {
            context.packageManager.clearPackagePreferredActivities(context.packageName)
            preferences.edit().putBoolean("home_opt_in", false).commit()
                .let { saved -> check(saved) { "HOME tercihi geri alınamadı." } }
        }
    }

    /**
     * The role request intent, offered from Android 10 when the HOME role exists, comes first so
     * it is tried first; the home settings screen follows. Intents no activity handles are
     * dropped, so the list may be empty.
     */
    private fun homeSelectionIntents(): List<Intent> {
        val roleIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                (context.getSystemService(Context.ROLE_SERVICE) as? RoleManager)
                    ?.takeIf { it.isRoleAvailable(RoleManager.ROLE_HOME) }
                    ?.createRequestRoleIntent(RoleManager.ROLE_HOME)
            }.getOrNull()
        } else {
            null
        }
        return listOfNotNull(roleIntent, Intent(Settings.ACTION_HOME_SETTINGS))
            .filter { runCatching { it.resolveActivity(context.packageManager) != null }.getOrDefault(false) }
    }

    /**
     * Starts the best alternative home, or general settings when no home is usable; failing to
     * start either becomes a false result.
     */
    fun openSystemHome(activity: Activity): Pair<Boolean, String> {
        PlayerStartupSettings(context).pauseForMaintenance("normal_tv_home")
        val cleanup = disable(activity)
        if (!cleanup.first) return cleanup
        return runCatching {
            val home = resolveSystemHomeIntent()
            val target = home ?: Intent(Settings.ACTION_SETTINGS)
                .takeIf { it.resolveActivity(context.packageManager) != null }
                ?: error("TV ana ekranı veya ayar ekranı bulunamadı.")
            activity.startActivity(target)
            true to if (home != null) {
                "Alternatif TV ana ekranı açıldı."
            } else {
                "TV ana ekranı bulunamadı; TV ayarları açıldı."
            }
        }.getOrElse { error ->
            false to "TV ana ekranı açılamadı: ${error.message.orEmpty()}"
        }
    }

    /**
     * Throws when ActivityManager is missing, and the calling cleanup step records this. From
     * Android 6, any state other than NONE counts, pinning included.
     */
    private fun isInLockTaskMode(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: error("Kiosk durumu okunamadı.")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        } else {
            @Suppress("DEPRECATION")
            activityManager.isInLockTaskMode
        }
    }

    /**
     * Picks an explicit HOME intent for a home other than this app, in order: the current default
     * if usable, then the saved previous home, then the saved system home if still usable, then
     * the first usable system or updated-system app, then any usable home. Returns null when none
     * qualify.
     */
    private fun resolveSystemHomeIntent(): Intent? {
        val activities = context.packageManager
            .queryIntentActivities(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
            .mapNotNull { it.activityInfo }
        // Only activities returned by the query count as declared homes, so a resolved default
        // that is not among them is rejected.
        val declaredHomes = activities
            .map { ComponentName(it.packageName, it.name) }
            .toSet()
        val usable = activities.filter { isUsableSystemHome(it, declaredHomes) }

        context.packageManager.resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo
            ?.takeIf { isUsableSystemHome(it, declaredHomes) }
            ?.let {
                return homeIntent().setComponent(ComponentName(it.packageName, it.name))
            }

        // local_previous_home is written by requestHomeSelection; a saved entry is used only while
        // it is still in the usable list.
        listOf("local_previous_home", "system_home").forEach { prefix ->
            val pkg = preferences.getString("${prefix}_package", null)
            val cls = preferences.getString("${prefix}_class", null)
            if (!pkg.isNullOrBlank() && !cls.isNullOrBlank()) {
                val saved = ComponentName(pkg, cls)
                if (usable.any { ComponentName(it.packageName, it.name) == saved }) {
                    return homeIntent().setComponent(saved)
                }
            }
        }
        // Fall back to a system (or updated system) launcher, then to any usable one.
        val preferredSystem = usable.firstOrNull {
            val flags = it.applicationInfo.flags
            (flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        } ?: usable.firstOrNull() ?: return null
        return homeIntent().setComponent(ComponentName(preferredSystem.packageName, preferredSystem.name))
    }

    /**
     * The permission counts as granted when the activity requires none or when this package holds
     * it.
     */
    private fun isUsableSystemHome(
        activity: ActivityInfo,
        declaredHomes: Set<ComponentName>
    ): Boolean = HomeActivityPolicy.usableAlternative(
        activity.packageName,
        context.packageName,
        activity.name,
        ComponentName(activity.packageName, activity.name) in declaredHomes,
        activity.applicationInfo?.enabled == true,
        activity.enabled,
        activity.exported,
        activity.permission.isNullOrBlank() ||
            context.packageManager.checkPermission(activity.permission, context.packageName) ==
            PackageManager.PERMISSION_GRANTED
    )

    /**
     * Each call builds a new intent because the returned one gets a component set on it; the flags
     * matter only when it is started.
     */
    private fun homeIntent(): Intent {
        return Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }
    }
}


/**
 * Removes [packageName] from the lock-task package list. The list is only rewritten when it
 * actually contained the package.
 */
fun removeOwnLockTaskPackage(
    packageName: String,
    readPackages: () -> Array<String>,
    writePackages: (Array<String>) -> Unit,
) {
    val packages = readPackages()
    if (packageName in packages) {
        // The other packages keep their order; if the app was the only entry, an empty array is
        // written.
        writePackages(packages.filterNot { it == packageName }.toTypedArray())
    }
}
