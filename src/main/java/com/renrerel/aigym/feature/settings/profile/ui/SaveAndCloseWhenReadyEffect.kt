/*
 * Suspending wrapper that hands the store, focus manager and editing flag to saveAndCloseWhenReady
 * and adds no logic of its own.
 */
package com.renrerel.aigym.feature.settings.profile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import com.renrerel.aigym.feature.settings.profile.ProfileStore

internal suspend fun saveAndCloseWhenReadyEffect(
    store: ProfileStore,
    focusManager: FocusManager,
    editing: MutableState<Boolean>,
) {
    saveAndCloseWhenReady(store, focusManager, editing)
}
