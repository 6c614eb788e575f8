/*
 * Keeps the selected kit id for each account in app-private SharedPreferences under a
 * "selected.<accountId>" key, so each account's choice is stored separately.
 */
package com.renrerel.aigym.feature.sensors

import android.content.Context
import androidx.core.content.edit

class AndroidPrivateSensorSelectionStorage(context: Context) : SensorSelectionStorage {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE,
    )

    override fun load(accountId: String): String? = preferences.getString("selected.$accountId", null)

    override fun save(accountId: String, kitId: String?) {
        preferences.edit {
            // A null kit id removes the key, so a later load returns null instead of an old id.
            if (kitId == null) {
                remove("selected.$accountId")
            } else {
                putString("selected.$accountId", kitId)
            }
        }
    }

    private companion object {
        const val PREFERENCES = "private_sensor_selection"
    }
}
