package com.renrerel.aigym.feature.home.presentation

import com.renrerel.aigym.feature.home.HomeStore
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead
import com.renrerel.aigym.feature.settings.profile.ProfileStore
import java.math.BigDecimal

/**
 * Title of the active program goal, taken only from a home summary that belongs
 * to the same account, session generation and demo mode as [profileScope].
 */
private fun AuthenticatedHomeCoordinator.State.programGoalTitle(
    profileScope: ProfileStore.Scope?,
): String? {
    if (profileScope == null) {
        return null
    }
    // All three scope fields must match. Otherwise a summary left from another account, an earlier
    // session generation or the other demo mode would supply a goal title that does not belong to
    // this profile.
    val dashboard: SoloVbtDashboardRead? = if (
        this is AuthenticatedHomeCoordinator.State.Summary &&
        scope.accountId == profileScope.accountId &&
        scope.sessionGeneration == profileScope.sessionGeneration &&
        scope.isDemo == profileScope.isDemo
    ) {
        // A cached offline dashboard still yields a title. Any other home state gives none.
        when (val summaryHome = home) {
            is HomeStore.State.Ready -> summaryHome.dashboard
            is HomeStore.State.OfflineCached -> summaryHome.dashboard
            else -> null
        }
    } else {
        null
    }
    // Unknown or missing goal codes give no title rather than the raw code.
    return when (dashboard?.program?.goal) {
        "STRENGTH" -> "Сила"
        "HYPERTROPHY" -> "Гипертрофия"
        "STRENGTH_ENDURANCE" -> "Силовая выносливость"
        else -> null
    }
}

private fun AuthenticatedRoute.isFullScreenCover(): Boolean = when (this) {
    AuthenticatedRoute.PersonalData,
    AuthenticatedRoute.Access,
    is AuthenticatedRoute.GoalSelection,
    is AuthenticatedRoute.WorkoutDetail -> true

    else -> false
}

private fun AuthenticatedHomeCoordinator.State.hasActiveProgramForTraining(): Boolean =
    this is AuthenticatedHomeCoordinator.State.Summary && home.hasActiveProgram()

private fun AuthenticatedHomeCoordinator.State.hasLegacyCalibrationContext(): Boolean =
    this is AuthenticatedHomeCoordinator.State.Summary &&
        context is AuthenticatedHomeCoordinator.ContextProjection.Calibration

/**
 * Формат страницы «Оборудование»: «Гриф 20 кг · блинов: N видов».
 * Список номиналов для стрипа — [plateDenominations].
 */
private fun EquipmentProfileRead.summaryText(): String =
    "Гриф ${barMassKg.toRuText()} кг · блинов: ${plates.map { it.denominationKg }.distinct().size} видов"

/**
 * Denominations are deduplicated after conversion to Double, so 2.5 and 2.50 become one strip
 * entry, and the first occurrence sets the order.
 */
private fun EquipmentProfileRead.plateDenominations(): List<Double> =
    plates.map { it.denominationKg.toDouble() }.distinct()

/** `BigDecimal` → RU-строка без хвостовых нулей (`20.0 → "20"`, `2.50 → "2,5"`). */
private fun BigDecimal.toRuText(): String =
    stripTrailingZeros().toPlainString().replace('.', ',')
