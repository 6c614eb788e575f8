/*
 * Persists whether the welcome intro has been seen in a private preferences file, reading false
 * until it is marked.
 */
package com.renrerel.aigym.core.navigation

import android.content.Context
import android.content.SharedPreferences

class WelcomeIntroPreferences(
    context: Context,
) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    val isIntroSeen: Boolean
        get() = preferences.getBoolean(INTRO_SEEN_KEY, false)

    fun markIntroSeen() {
        // commit writes synchronously, so isIntroSeen reads true right after; this class offers no
        // way to reset the flag.
        preferences.edit().putBoolean(INTRO_SEEN_KEY, true).commit()
    }

    private companion object {
        const val FILE_NAME = "welcome_intro"
        const val INTRO_SEEN_KEY = "intro_seen"
    }
}
