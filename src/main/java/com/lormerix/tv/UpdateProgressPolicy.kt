package com.lormerix.tv

internal object UpdateProgressPolicy {
    /**
     * The target counts as installed once a positive target version is known and the installed version
     * has reached it.
     */
    fun isTargetInstalled(installedVersion: Long, targetVersion: Long?): Boolean =
        targetVersion != null && targetVersion > 0L && installedVersion >= targetVersion

    /**
     * Phases that wait on the user; resultFor reports them as "awaiting_user".
     */
    fun needsUser(phase: String): Boolean = phase in setOf(
        "permission_required", "ready", "awaiting_user", "manual_install", "retry_available",
    )

    fun isTerminal(phase: String): Boolean = phase == "completed" || phase == "failed"

    /**
     * Phases outside the listed sets, including unknown strings, report "received".
     */
    fun resultFor(phase: String): String = when {
        phase == "completed" -> "completed"
        phase == "failed" -> "failed"
        needsUser(phase) -> "awaiting_user"
        else -> "received"
    }


    /** Submits automatically only from the "ready" phase and only if no attempt has been made yet. */
    fun shouldAutoSubmit(phase: String, attempted: Boolean): Boolean =
        phase == "ready" && !attempted

    /**
     * A missing session is always retried. An existing session is retried only while recovering after a
     * process start, and then only if it is unsealed, or its sealed state is unknown and it is inactive.
     */
    fun shouldRetryInstallSession(
        sessionExists: Boolean,
        recoveringAfterProcessStart: Boolean,
        sealed: Boolean?,
        active: Boolean,
    ): Boolean {
        if (!sessionExists) return true
        // Outside recovery, an existing session is never retried.
        if (!recoveringAfterProcessStart) return false
        // A session whose sealed state is unknown but is still active is not retried.
        return sealed == false || (sealed == null && !active)
    }
}
