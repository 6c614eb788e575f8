/*
 * Signs in a freshly registered account, enables wearable notifications from the training settings
 * and checks what reaches the notification manager. Robolectric shadows play the user's part. The
 * test reads the permission the activity requested, grants it and delivers the result to the
 * activity. It then taps Проверить and inspects the one notification posted.
 */
package com.renrerel.aigym.feature.wearablenotifications

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import com.renrerel.aigym.AppJobTest
import com.renrerel.aigym.stubs.backend.Body
import com.renrerel.aigym.stubs.backend.obj
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WearableNotificationsJobTest : AppJobTest(realMode = true) {
    @Test
    fun enablingAndTestNotificationReachNotificationManager() {
        backend.edit { register(Body(obj("email" to "anna@example.com", "password" to "secret-pass"))) }
        tap("Уже есть аккаунт")
        type("auth.login.email", "anna@example.com")
        type("auth.login.password", "secret-pass")
        tap("Войти")
        // A tab tap while the shell still resolves the new account does nothing: the Summary comes first.
        waitForText("Активной программы нет")
        tapDescription("Профиль")
        tapDescription("Тренировка")
        waitForText("Выключено. Браслет настраивается в Mi Fitness.")

        // Enabling asks Android for the notification permission; the user grants it.
        tap("Уведомления")
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // The grant is recorded on the application before the callback runs, so a permission check
        // made from the callback sees it as granted.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitForText("Готово. Настройте переадресацию в Mi Fitness.")

        tap("Проверить")
        val manager = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        val notification = manager.allNotifications.single()
        assertEquals("training_updates", notification.channelId)
        // android.title and android.text are the platform's extra keys for a notification's title
        // and text.
        assertEquals("Траекторика", notification.extras.getString("android.title"))
        assert(notification.extras.getCharSequence("android.text").toString().startsWith("Проверка уведомлений"))
    }
}
