/*
 * Runs the account deletion callback and stores its returned message, possibly null, in error.
 */
package com.renrerel.aigym.feature.settings.profile.ui

import androidx.compose.runtime.MutableState

internal suspend fun deleteAccountEffect(
    onConfirmDeleteAccount: suspend () -> String?,
    error: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    try {
        error.value = onConfirmDeleteAccount()
    } finally {
        // Reset even when the callback throws or is cancelled.
        deleting.value = false
    }
}
