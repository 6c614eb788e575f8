package com.renrerel.aigym.feature.home.presentation

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import com.renrerel.aigym.feature.program.ui.ProgramMessageScreen
import com.renrerel.aigym.feature.settings.equipment.EquipmentStore

// Shown when the equipment setup can't be used yet; the message follows the equipment state.
@Composable
private fun EquipmentUnavailableRoute(
    state: EquipmentStore.State,
    retry: () -> Unit,
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)
    // The when has no else branch, so a new EquipmentStore.State subtype fails compilation until
    // it gets its own message here.
    val message = when (state) {
        // Idle, Loading and Saving all mean no result yet, so they share the "checking" text.
        EquipmentStore.State.Idle,
        EquipmentStore.State.Loading,
        is EquipmentStore.State.Saving,
        -> "Проверяем подтверждённый вес грифа и блины."
        is EquipmentStore.State.Absent -> "Для этого действия нужен подтверждённый вес грифа и блины."
        is EquipmentStore.State.Failed -> "Не удалось получить конфигурацию оборудования."
        is EquipmentStore.State.Ready -> "Конфигурация оборудования не содержит доступных блинов."
    }
    // The action always calls retry, whatever the state, including while a load is still running.
    ProgramMessageScreen(
        title = "Оборудование не готово",
        message = message,
        actionLabel = "Повторить",
        onAction = retry,
    )
}
