/*
 * Decides whether an activity may serve as an alternative HOME to this app. It must be a declared
 * home, enabled in both the app and the activity, and exported, with its permission held by this
 * app, and it must not belong to this package or the android package.
 */
package com.lormerix.tv

internal object HomeActivityPolicy {
    fun usableAlternative(
        packageName: String,
        ownPackage: String,
        className: String,
        declaredHome: Boolean,
        applicationEnabled: Boolean,
        activityEnabled: Boolean,
        exported: Boolean,
        permissionGranted: Boolean,
    ): Boolean {
        if (!declaredHome || !applicationEnabled || !activityEnabled || !exported ||
            !permissionGranted || packageName == ownPackage || packageName == "android"
        ) {
            return false
        }
        // System resolver/chooser and fallback launchers are never valid home alternatives.
        val forbiddenComponentMarkers = listOf("ResolverActivity", "ChooserActivity", "FallbackHome")
        // The match is a case-insensitive substring, so any class name containing a marker fails.
        if (forbiddenComponentMarkers.any { className.contains(it, ignoreCase = true) }) return false
        return true
    }
}
