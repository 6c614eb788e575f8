/*
 * Fixed Russian captions stored as composable lambdas for the profile screen's three confirmation
 * flows: logging out, deleting the account and discarding edits. Values typed RowScope.() -> Unit
 * fit a Material 3 button's content slot, and plain () -> Unit values fit dialog title and text
 * slots. Each lambda is built once, when the file's top-level values are initialised, so callers
 * get the same instance on every recomposition.
 */
package com.renrerel.aigym.feature.settings.profile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val logoutAccountButtonText: @Composable RowScope.() -> Unit = {
    Text("Выйти из аккаунта")
}

internal val logoutButtonText: @Composable RowScope.() -> Unit = {
    Text("Выйти")
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val logoutConfirmTitle: @Composable () -> Unit = {
    Text("Выйти из аккаунта?")
}

/**
 * Tells the user that workout and calibration data stay on the server after logout.
 */
internal val dataSavedMessage: @Composable () -> Unit = {
    Text("Данные тренировок и калибровки сохранены на сервере.")
}

internal val deleteForeverButtonText: @Composable RowScope.() -> Unit = {
    Text("Удалить навсегда")
}

internal val cancelDeleteButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val deleteAccountTitle: @Composable () -> Unit = {
    Text("Удалить аккаунт?")
}

/**
 * Unlike the logout message, this warns that history and sensor records are erased irreversibly.
 */
internal val deleteWarningMessage: @Composable () -> Unit = {
    Text("История тренировок, разборы и записи датчиков будут стёрты без возможности восстановления.")
}

internal val understoodButtonText: @Composable RowScope.() -> Unit = {
    Text("Понятно")
}

internal val accountNotDeletedMessage: @Composable () -> Unit = {
    Text("Аккаунт не удалён")
}

internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text("Сохранить")
}

internal val discardButtonText: @Composable RowScope.() -> Unit = {
    Text("Не сохранять")
}

internal val cancelDiscardButtonText: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val discardChangesTitle: @Composable () -> Unit = {
    Text("Отменить изменения?")
}

internal val discardChangesMessage: @Composable () -> Unit = {
    Text("Внесённые изменения не будут сохранены.")
}
