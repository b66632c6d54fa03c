package com.prinotra.app.theme

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object IconManager {
    private const val TAG = "IconManager"
    
    // MainActivity activity-alias names (declared in AndroidManifest)
    private const val ALIAS_GREY   = "com.prinotra.app.MainActivityBlack"
    private const val ALIAS_STEEL  = "com.prinotra.app.MainActivitySteel"
    private const val ALIAS_RED    = "com.prinotra.app.MainActivityRed"
    private const val ALIAS_GREEN  = "com.prinotra.app.MainActivityGreen"
    private const val ALIAS_BLUE   = "com.prinotra.app.MainActivityBlue"
    private const val ALIAS_PURPLE = "com.prinotra.app.MainActivityPurple"

    /** Map a theme name to the corresponding activity-alias component name. */
    private fun getAliasForTheme(theme: String): String =
        when (ThemeManager.normalizeTheme(theme)) {
            ThemeManager.THEME_STEEL  -> ALIAS_STEEL
            ThemeManager.THEME_RED    -> ALIAS_RED
            ThemeManager.THEME_GREEN  -> ALIAS_GREEN
            ThemeManager.THEME_BLUE   -> ALIAS_BLUE
            ThemeManager.THEME_PURPLE -> ALIAS_PURPLE
            else                      -> ALIAS_GREY
        }

    /** All 6 MainActivity activity-aliases. */
    private fun getAllAliases() = listOf(
        ALIAS_GREY, ALIAS_STEEL, ALIAS_RED, ALIAS_GREEN, ALIAS_BLUE, ALIAS_PURPLE
    )

    /**
     * Apply the launcher icon for the given theme.
     *
     * - Disables every other alias and enables only the target one.
     *
     * @param context  Context used to reach the package manager
     * @param theme    Theme name (grey, steel, red, green, blue, purple)
     * @param delay    If true, apply with a 300 ms delay
     */
    fun applyIconForTheme(context: Context, theme: String, delay: Boolean = false) {
        // Without the delay the switch happens synchronously on the calling thread.
        if (delay) {
            // Runs on the main thread after 300 ms, and the context is held until then. The call
            // returns before the icon changes, and nothing here cancels the pending switch.
            CoroutineScope(Dispatchers.Main).launch {
                kotlinx.coroutines.delay(300)
                applyIconImmediately(context, theme)
            }
        } else {
            applyIconImmediately(context, theme)
        }
    }

    /**
     * Any theme that is neither a known name nor "black" falls through to the grey alias, so some
     * alias is always chosen.
     */
    private fun applyIconImmediately(context: Context, theme: String) {
        try {
            val pm = context.packageManager
            val pkg = context.packageName
            val targetAlias = getAliasForTheme(theme)

            // Disable every alias except the target, so an already-active icon is left untouched
            getAllAliases().filter { it != targetAlias }.forEach { alias ->
                try {
                    // Each disable is tried on its own, so one failing alias does not stop the
                    // others from being turned off.
                    pm.setComponentEnabledSetting(
                        ComponentName(pkg, alias),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                    )
                } catch (_: Exception) { /* ignore failures for individual aliases */ }
            }

            // Enable only the target alias
            pm.setComponentEnabledSetting(
                ComponentName(pkg, targetAlias),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )

            Log.d(TAG, "Applied $theme icon: enabled=$targetAlias")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to switch launcher icon", e)
        }
    }

    /**
     * Return which theme currently has its activity-alias enabled.
     */
    fun getCurrentActiveIconTheme(context: Context): String {
        // Reads the enabled state back from the package manager rather than from the saved theme,
        // so the two can disagree.
        return try {
            val pm = context.packageManager
            val pkg = context.packageName
            val aliasToTheme = mapOf(
                ALIAS_GREY   to ThemeManager.THEME_GREY,
                ALIAS_STEEL  to ThemeManager.THEME_STEEL,
                ALIAS_RED    to ThemeManager.THEME_RED,
                ALIAS_GREEN  to ThemeManager.THEME_GREEN,
                ALIAS_BLUE   to ThemeManager.THEME_BLUE,
                ALIAS_PURPLE to ThemeManager.THEME_PURPLE
            )
            // Prefer an explicitly ENABLED alias; otherwise take the first one not DISABLED
            aliasToTheme.entries.firstOrNull { (alias, _) ->
                pm.getComponentEnabledSetting(ComponentName(pkg, alias)) ==
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            }?.value
            ?: aliasToTheme.entries.firstOrNull { (alias, _) ->
                pm.getComponentEnabledSetting(ComponentName(pkg, alias)) !=
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            }?.value
            ?: ThemeManager.THEME_GREY
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get current icon theme", e)
            // Grey is also the answer when no alias matches at all, so callers cannot tell a read
            // failure from the grey icon.
            ThemeManager.THEME_GREY
        }
    }
}
