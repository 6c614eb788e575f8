/*
 * Delegates to saveAndCloseWhenReady exactly as saveAndCloseWhenReadyEffect does, passing the same
 * store, focus manager and editing flag unchanged.
 */
package com.renrerel.aigym.feature.settings.profile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import com.renrerel.aigym.feature.settings.profile.ProfileStore

internal suspend fun saveAndCloseWhenReadySecondaryEffect(
    store: ProfileStore,
    focusManager: FocusManager,
    editing: MutableState<Boolean>,
) {
    saveAndCloseWhenReady(store, focusManager, editing)
}
