/*
 * Posts short workout-status notifications for one account scope at a time, with a per-account
 * on/off switch kept in shared preferences and a live availability state for the UI. A scope is
 * installed by configure, and every later call must pass that same scope or it is ignored. An
 * invalidation by session generation clears the scope and blocks older scopes from being
 * configured again. All mutable fields are guarded by one lock, and each path that changes scope
 * or turns sending off also cancels the notifications this class posted. Event keys suppress
 * repeat notifications for the same workout event.
 */
package com.renrerel.aigym.feature.wearablenotifications

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.renrerel.aigym.R
import com.renrerel.aigym.core.session.ScopeInvalidator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Acts as a ScopeInvalidator so that session changes can wipe the installed scope and its
 * notifications.
 */
class WearableNotificationsController(
    context: Context,
) : ScopeInvalidator {
    /**
     * Keeps the application context, so the controller can outlive the context it was built with.
     */
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
    /**
     * Every read and write of the fields below happens inside synchronized(lock).
     */
    private val lock = Any()
    /**
     * Insertion-ordered, so first() is the oldest key when trimming.
     */
    private val sentEventKeys = linkedSetOf<String>()
    private val ownedNotificationIds = linkedSetOf<Int>()
    private var scope: WearableNotificationScope? = null
    /**
     * Starts at the lowest value so any generation is accepted until the first invalidation raises
     * the floor.
     */
    private var minimumAcceptedGeneration = Long.MIN_VALUE
    private var nextNotificationOffset = 0
    private val mutableState = MutableStateFlow(WearableNotificationState())

    val state: StateFlow<WearableNotificationState> = mutableState.asStateFlow()

    fun configure(next: WearableNotificationScope) {
        synchronized(lock) {
            // Rejects a scope from a generation older than the last invalidation. For example,
            // after invalidation with 5, a scope with generation 4 is dropped.
            if (next.generation < minimumAcceptedGeneration) return
            // Re-sending an equal scope keeps its sent keys and posted notifications.
            if (scope == next) return
            clearOwnNotificationsLocked()
            scope = next
            sentEventKeys.clear()
            // Demo scopes are never enabled, and a real account defaults to off until the user
            // turns it on.
            val enabled = !next.isDemo && preferences.getBoolean(next.enabledKey(), false)
            mutableState.value = WearableNotificationState(
                scope = next,
                enabled = enabled,
                availability = availability(enabled),
            )
        }
    }

    fun setEnabled(
        expected: WearableNotificationScope,
        enabled: Boolean,
    ): WearableNotificationAvailability = synchronized(lock) {
        // A stale or demo scope gets DISABLED_BY_USER back, and state is left untouched.
        if (scope != expected || expected.isDemo) {
            return WearableNotificationAvailability.DISABLED_BY_USER
        }
        val availability = if (enabled) availability(true)
        else WearableNotificationAvailability.DISABLED_BY_USER
        // Turning on while not READY does not save the preference and does not change enabled. It
        // only reports the blocking reason as both the current availability and lastFailure.
        if (enabled && availability != WearableNotificationAvailability.READY) {
            mutableState.value = mutableState.value.copy(
                availability = availability,
                lastFailure = availability,
            )
            return availability
        }
        // commit writes synchronously while the lock is held, so a later configure reads the new
        // value.
        preferences.edit().putBoolean(expected.enabledKey(), enabled).commit()
        mutableState.value = WearableNotificationState(
            scope = expected,
            enabled = enabled,
            availability = if (enabled) availability
            else WearableNotificationAvailability.DISABLED_BY_USER,
        )
        // Turning off forgets sent events, so the same events can notify again after re-enabling.
        if (!enabled) {
            sentEventKeys.clear()
            clearOwnNotificationsLocked()
        }
        availability
    }

    fun refreshAvailability(expected: WearableNotificationScope) {
        synchronized(lock) {
            if (scope != expected) return
            // Recomputes availability from the stored enabled flag and leaves lastFailure as it
            // was.
            mutableState.value = mutableState.value.copy(
                availability = availability(mutableState.value.enabled),
            )
        }
    }

    /**
     * Records PERMISSION_REQUIRED without querying the system.
     */
    fun recordPermissionRequired(expected: WearableNotificationScope) {
        synchronized(lock) {
            if (scope != expected) return
            mutableState.value = mutableState.value.copy(
                availability = WearableNotificationAvailability.PERMISSION_REQUIRED,
                lastFailure = WearableNotificationAvailability.PERMISSION_REQUIRED,
            )
        }
    }

    /**
     * Not deduplicated, so every call posts a new notification.
     */
    fun sendTest(expected: WearableNotificationScope): WearableNotificationDelivery =
        dispatch(
            expected = expected,
            eventKey = "test",
            deduplicate = false,
            text = {
                "Проверка уведомлений для Mi Band. Включите переадресацию приложения " +
                    "«Траекторика» в Mi Fitness."
            },
        )

    fun emit(
        expected: WearableNotificationScope,
        event: WearableNotificationEvent,
    ): WearableNotificationDelivery {
        // Keys are built per event id. For example, WorkoutStarted with sessionId 42 gives
        // "workout-start:42", and a second emit of it returns Sent without posting.
        val key = when (event) {
            is WearableNotificationEvent.WorkoutStarted -> "workout-start:${event.sessionId}"
            is WearableNotificationEvent.RecordingStarted -> "recording-start:${event.captureId}"
            is WearableNotificationEvent.MeasurementAccepted -> "measurement-result:${event.setId}"
            is WearableNotificationEvent.WorkoutFinished -> "workout-finish:${event.sessionId}"
        }
        val message = when (event) {
            is WearableNotificationEvent.WorkoutStarted -> "Тренировка начата."
            is WearableNotificationEvent.RecordingStarted -> "Подход начался."
            is WearableNotificationEvent.MeasurementAccepted -> {
                "Подход сохранён. Результат доступен в приложении."
            }
            is WearableNotificationEvent.WorkoutFinished -> "Тренировка завершена."
        }
        return dispatch(expected, key, deduplicate = true) { message }
    }

    override fun invalidateForSessionGeneration(generation: Long) {
        synchronized(lock) {
            // A negative generation never raises the floor but still clears everything.
            if (generation >= 0) {
                minimumAcceptedGeneration = maxOf(minimumAcceptedGeneration, generation)
            }
            clearOwnNotificationsLocked()
            scope = null
            sentEventKeys.clear()
            mutableState.value = WearableNotificationState()
        }
    }

    private fun dispatch(
        expected: WearableNotificationScope,
        eventKey: String,
        deduplicate: Boolean,
        text: () -> String,
    ): WearableNotificationDelivery = synchronized(lock) {
        // Returns directly rather than through notSent, so a stale caller cannot write a failure
        // into the current scope's state.
        if (scope != expected) {
            return WearableNotificationDelivery.NotSent(
                WearableNotificationAvailability.DISABLED_BY_USER,
            )
        }
        if (!mutableState.value.enabled || expected.isDemo) {
            return notSent(WearableNotificationAvailability.DISABLED_BY_USER)
        }
        // Rechecked on each send because permission or system settings may have changed since
        // configure.
        val availability = availability(true)
        if (availability != WearableNotificationAvailability.READY) return notSent(availability)
        // A duplicate reports Sent even though nothing new is posted.
        if (deduplicate && eventKey in sentEventKeys) {
            return WearableNotificationDelivery.Sent
        }
        // The key is stored before posting and removed again on SecurityException, so a failed
        // send can be retried.
        rememberEventKey(eventKey)
        ensureChannel()
        val message = text()
        val notification = Notification.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.aigym_app_icon)
            .setContentTitle("Траекторика")
            .setContentText(message)
            .setStyle(Notification.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_STATUS)
            .build()
        return try {
            // IDs cycle through a fixed range so older notifications get replaced.
            val id = NOTIFICATION_ID_BASE + nextNotificationOffset
            // Example: offset 63 gives id 8063, and the next offset is (63 + 1) % 64 = 0, so the
            // following post reuses 8000.
            nextNotificationOffset = (nextNotificationOffset + 1) % MAX_OWN_NOTIFICATIONS
            val manager = requireNotNull(appContext.getSystemService(NotificationManager::class.java))
            manager.notify(id, notification)
            ownedNotificationIds += id
            while (ownedNotificationIds.size > MAX_OWN_NOTIFICATIONS) {
                manager.cancel(ownedNotificationIds.first())
                ownedNotificationIds.remove(ownedNotificationIds.first())
            }
            mutableState.value = mutableState.value.copy(
                availability = WearableNotificationAvailability.READY,
            )
            WearableNotificationDelivery.Sent
        } catch (_: SecurityException) {
            sentEventKeys.remove(eventKey)
            notSent(WearableNotificationAvailability.PERMISSION_REQUIRED)
        }
    }

    /**
     * Records the reason as both the current availability and lastFailure, then returns it.
     */
    private fun notSent(
        availability: WearableNotificationAvailability,
    ): WearableNotificationDelivery.NotSent {
        mutableState.value = mutableState.value.copy(
            availability = availability,
            lastFailure = availability,
        )
        return WearableNotificationDelivery.NotSent(availability)
    }

    // Keeps only the most recent event keys, dropping the oldest first.
    private fun rememberEventKey(eventKey: String) {
        // Adding a key that is already present leaves it at its original position in the order.
        sentEventKeys += eventKey
        while (sentEventKeys.size > MAX_EVENT_KEYS) {
            sentEventKeys.remove(sentEventKeys.first())
        }
    }

    /**
     * Callers hold the lock. requireNotNull throws if the system service is missing.
     */
    private fun clearOwnNotificationsLocked() {
        val manager = requireNotNull(appContext.getSystemService(NotificationManager::class.java))
        ownedNotificationIds.forEach(manager::cancel)
        ownedNotificationIds.clear()
    }

    private fun availability(enabled: Boolean): WearableNotificationAvailability {
        if (!enabled) return WearableNotificationAvailability.DISABLED_BY_USER
        // The runtime notification permission exists only from API 33 (TIRAMISU). Older versions
        // skip this check.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            appContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return WearableNotificationAvailability.PERMISSION_REQUIRED
        }
        val manager = requireNotNull(appContext.getSystemService(NotificationManager::class.java))
        if (!manager.areNotificationsEnabled()) {
            return WearableNotificationAvailability.SYSTEM_DISABLED
        }
        // The channel is created before it is looked up, so the lookup finds it. Recreating an
        // existing channel keeps the importance the user chose.
        ensureChannel()
        val channel = manager.getNotificationChannel(CHANNEL_ID)
        // A channel the user switched off reports CHANNEL_DISABLED, while a null channel falls
        // through to READY.
        if (channel?.importance == NotificationManager.IMPORTANCE_NONE) {
            return WearableNotificationAvailability.CHANNEL_DISABLED
        }
        return WearableNotificationAvailability.READY
    }

    private fun ensureChannel() {
        val manager = requireNotNull(appContext.getSystemService(NotificationManager::class.java))
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Тренировки",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Статусы тренировки для переадресации на Mi Band через Mi Fitness"
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Example: a real scope with accountId "a1" gives "enabled.real.a1", so each account keeps its
     * own switch.
     */
    private fun WearableNotificationScope.enabledKey(): String {
        val kind = if (isDemo) "demo" else "real"
        return "enabled.$kind.$accountId"
    }

    private companion object {
        const val CHANNEL_ID = "training_updates"
        const val PREFERENCES_FILE = "wearable_notification_preferences"
        /**
         * Posted ids span 8000 to 8063, matching the 64 offsets above.
         */
        const val NOTIFICATION_ID_BASE = 8_000
        const val MAX_OWN_NOTIFICATIONS = 64
        const val MAX_EVENT_KEYS = 64
    }
}
