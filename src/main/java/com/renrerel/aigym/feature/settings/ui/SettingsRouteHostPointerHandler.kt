package com.renrerel.aigym.feature.settings.ui

import androidx.compose.ui.input.pointer.PointerInputScope

// Keeps awaiting pointer events for as long as the pointer input is active, without consuming them.
internal suspend fun PointerInputScope.handleSettingsRouteHostPointer() {
    awaitPointerEventScope {
        // Loops until the pointer input coroutine is cancelled, so it never returns on its own.
        while (true) {
            awaitPointerEvent()
        }
    }
}
