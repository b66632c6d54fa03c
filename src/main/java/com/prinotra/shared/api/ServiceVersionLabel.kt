/*
 * Appends the deploy environment in parentheses to a version string, unless the environment is
 * unset, blank, "prod" or "production".
 */
package com.prinotra.shared.api

/** Formats a service version for display, e.g. `abc1234` or `abc1234 (dev)`. */
object ServiceVersionLabel {
    const val DEPLOY_ENV_VAR = "NOTI_DEPLOY_ENV"

    fun format(version: String, deployEnv: String? = System.getenv(DEPLOY_ENV_VAR)): String {
        val suffix = deployEnvSuffix(deployEnv) ?: return version
        return "$version ($suffix)"
    }

    fun deployEnvSuffix(deployEnv: String?): String? {
        // Trimming and lowercasing first means " Staging " yields the suffix "staging".
        val normalized = deployEnv?.trim()?.lowercase() ?: return null
        return when (normalized) {
            "", "prod", "production" -> null
            else -> normalized
        }
    }
}
