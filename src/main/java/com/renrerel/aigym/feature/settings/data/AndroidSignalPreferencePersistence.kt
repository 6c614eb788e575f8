/*
 * Stores sound, haptics and voice flags per account in a private SharedPreferences file. Demo and
 * real accounts get separate key spaces. load and save derive the same prefix from the scope, so
 * values saved for one scope are read back only for that scope.
 */
package com.renrerel.aigym.feature.settings.data

import android.content.Context
import android.content.SharedPreferences

class AndroidSignalPreferencePersistence(context: Context) : SignalPreferencePersistence {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            FILE_NAME,
            Context.MODE_PRIVATE,
        )

    override fun load(scope: SignalPreferenceScope): SignalPreferences? {
        val prefix = prefix(scope)
        // The sound key marks whether anything was saved. If it is absent, load returns null so
        // callers choose defaults; if present, the other two flags fall back to true.
        if (!preferences.contains("${prefix}sound")) return null
        return SignalPreferences(
            sound = preferences.getBoolean("${prefix}sound", true),
            haptics = preferences.getBoolean("${prefix}haptics", true),
            voice = preferences.getBoolean("${prefix}voice", true),
        )
    }

    override fun save(
        scope: SignalPreferenceScope,
        preferences: SignalPreferences,
    ) {
        val prefix = prefix(scope)
        // commit writes synchronously, so the values are persisted before save returns.
        this.preferences.edit()
            .putBoolean("${prefix}sound", preferences.sound)
            .putBoolean("${prefix}haptics", preferences.haptics)
            .putBoolean("${prefix}voice", preferences.voice)
            .commit()
    }

    private fun prefix(scope: SignalPreferenceScope): String {
        val domain = if (scope.isDemo) "demo" else "real"
        // For example, a demo scope with accountId "a1" gives "signal.demo.a1.", making its sound
        // key "signal.demo.a1.sound".
        return "signal.$domain.${scope.accountId}."
    }

    private companion object {
        const val FILE_NAME = "signal_preferences"
    }
}
