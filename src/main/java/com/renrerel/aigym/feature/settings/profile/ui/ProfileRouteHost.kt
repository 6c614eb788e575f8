/*
 * Hosts the profile screen for one account scope. It shows a loading placeholder until that scope
 * has been passed to both the profile store and the account actions, then renders ProfileScreen
 * while the store loads. Logout and deletion callbacks are bound to that same scope. Deletion
 * outcomes become either a message or a CancellationException.
 */
package com.renrerel.aigym.feature.settings.profile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.renrerel.aigym.core.design.AiGymColors
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.settings.data.AccountActions
import com.renrerel.aigym.feature.settings.profile.ProfileStore

import java.util.concurrent.CancellationException

@Composable
fun ProfileRouteHost(
    store: ProfileStore,
    scope: ProfileStore.Scope?,
    email: String?,
    currentGoalTitle: String?,
    isDemoMode: Boolean,
    accountActions: AccountActions,
    onLogout: (Long) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (scope == null) {
        ProfileScopeLoading(modifier = modifier, onBack = onBack) // no account scope yet.
        return
    }
    // Because the state is keyed on scope, a new scope resets it to null, and the screen falls
    // back to loading until the effect below has configured that exact scope.
    var configuredScope by remember(scope) { mutableStateOf<ProfileStore.Scope?>(null) }
    // Both configure calls finish before configuredScope is set, so ProfileScreen is never shown
    // with a store still bound to a previous scope. load() runs after the screen may already be
    // visible.
    LaunchedEffect(scope) {
        store.configure(scope.accountId, scope.sessionGeneration, scope.isDemo)
        accountActions.configure(scope.accountId, scope.sessionGeneration, scope.isDemo)
        configuredScope = scope
        store.load()
    }

    if (configuredScope != scope) {
        ProfileScopeLoading(modifier = modifier, onBack = onBack)
        return
    }

    ProfileScreen(
        store = store,
        email = email,
        currentGoalTitle = currentGoalTitle,
        isDemoMode = isDemoMode,
        onConfirmLogout = { onLogout(scope.sessionGeneration) },
        onConfirmDeleteAccount = {
            when (
                val result = accountActions.delete(
                    AccountActions.Scope(scope.accountId, scope.sessionGeneration, scope.isDemo),
                )
            ) {
                // A successful deletion yields null, so no message is returned.
                AccountActions.DeleteResult.Deleted -> null
                is AccountActions.DeleteResult.Failed -> deletionMessage(result.failure)
                // These outcomes mean the captured scope is no longer the active one. Instead of
                // returning a message, the callback ends by throwing a CancellationException.
                AccountActions.DeleteResult.NoActiveScope,
                AccountActions.DeleteResult.AlreadyInProgress,
                AccountActions.DeleteResult.ScopeChanged -> throw CancellationException(
                    "Profile account scope changed",
                )
            }
        },
        onBack = onBack,
        modifier = modifier,
    )
}

/**
 * The demo block gets its own text, while Unavailable and Rejected share one retry message.
 */
private fun deletionMessage(failure: AccountActions.Failure): String = when (failure) {
    AccountActions.Failure.DemoModeBlocked -> "Удаление недоступно в демонстрационном режиме."
    AccountActions.Failure.Unavailable,
    AccountActions.Failure.Rejected ->
        "Не удалось связаться с сервером. Аккаунт на месте — попробуйте ещё раз."
}

@Composable
private fun ProfileScopeLoading(
    modifier: Modifier,
    onBack: () -> Unit,
) {
    // Back stays enabled during loading, so the user can leave before the scope is ready.
    BackHandler(enabled = true, onBack = onBack)
    Box(
        modifier = modifier.fillMaxSize().background(AiGymColors.white),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Загрузка профиля…",
            color = AiGymColors.secondary,
            style = aiGymTypography.bodyMedium,
        )
    }
}
