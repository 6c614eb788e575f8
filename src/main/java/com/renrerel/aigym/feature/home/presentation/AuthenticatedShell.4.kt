package com.renrerel.aigym.feature.home.presentation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.core.design.PrimaryTabBarChrome
import com.renrerel.aigym.feature.goal.GoalStore
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.progress.ProgressStore
import com.renrerel.aigym.feature.progress.ui.HistoryProgressRouteHost
import com.renrerel.aigym.feature.progress.ui.RepMaxVisualState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.settings.data.AccountActions
import com.renrerel.aigym.feature.settings.data.SignalPreferencesStore
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead
import com.renrerel.aigym.feature.settings.equipment.EquipmentStore
import com.renrerel.aigym.feature.settings.profile.ProfileStore
import com.renrerel.aigym.feature.settings.ui.SettingsDestination
import com.renrerel.aigym.feature.settings.ui.SettingsRouteHost
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationScope
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationsController

@Composable
private fun AuthenticatedShellFrame(
    modifier: Modifier,
    isDemoUser: Boolean,
    onTabSelected: (AuthenticatedRoute) -> Unit,
    coordinatorState: AuthenticatedHomeCoordinator.State,
    onHistoryBack: () -> Unit,
    settingsDestinationState: MutableState<SettingsDestination?>,
    calendarHistoryVisibleState: MutableState<Boolean>,
    equipmentProfile: EquipmentProfileRead?,
    sensorsScope: SensorsScope,
    routeState: MutableState<AuthenticatedRoute>,
    equipmentScope: EquipmentStore.Scope,
    equipmentStore: EquipmentStore,
    wearableController: WearableNotificationsController,
    wearableScope: WearableNotificationScope,
    profileScope: ProfileStore.Scope,
    accountEmail: String?,
    accountActions: AccountActions,
    onSettingsNavigate: (AuthenticatedRoute) -> Unit,
    historyStore: HistoryStore,
    historyScope: HistoryStore.Scope,
    coverBaseRouteState: MutableState<AuthenticatedRoute>,
    isSoloMode: Boolean,
    progressStore: ProgressStore,
    repMaxState: RepMaxVisualState,
    onOpenHistoryEntry: (String, String) -> Unit,
    onQuickSet: () -> Unit,
    chrome: PrimaryTabBarChrome,
    signalPreferencesStore: SignalPreferencesStore,
    accountSettingsDestinationState: MutableState<SettingsDestination?>,
    goalSelectionScopeState: MutableState<GoalStore.Scope?>,
    goalScope: GoalStore.Scope,
    routeContent: @Composable (AuthenticatedRoute) -> Unit,
) {
    // Full-screen cover routes are drawn over the route that was shown underneath them.
    val coverRoute = routeState.value.takeIf { it.isFullScreenCover() }
    // While a cover is open, everything below the cover (route content, settings overlay, tab bar
    // checks) follows the base route underneath it, not the cover itself.
    val visibleRoute = if (coverRoute != null) {
        coverBaseRouteState.value
    } else {
        routeState.value
    }
    // Keeps the last cover route so it stays rendered while the exit animation runs.
    val lastCoverRoute = remember { mutableStateOf<AuthenticatedRoute?>(null) }
    // The cached value changes only while a cover is showing and is never cleared. Once the cover
    // closes, coverRoute becomes null but this keeps the last cover route, so the exit slide still
    // has content to draw.
    if (coverRoute != null && lastCoverRoute.value != coverRoute) {
        lastCoverRoute.value = coverRoute
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    if (isSoloMode) {
                        Color(0xFF0A0A0B)
                    } else {
                        Color.White
                    },
                ),

            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this area all height left over after the quick-set button and the
            // tab bar.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The settings overlay is drawn after the route content in the same Box, so it
                // covers the route.
                routeContent(visibleRoute)
                if (settingsDestinationState.value != null) {
                    // The state was just checked for null. Reading it into a local gives a
                    // non-null value to pass on.
                    val settingsDestination = checkNotNull(settingsDestinationState.value)
                    // Set when the route under the settings overlay is part of a training flow.
                    // LiveRecording is compared by equality, while the others are matched by type.
                    val trainingContext =
                        visibleRoute is AuthenticatedRoute.Program ||
                            visibleRoute is AuthenticatedRoute.Training ||
                            visibleRoute is AuthenticatedRoute.ProgramCreation ||
                            visibleRoute is AuthenticatedRoute.FreeSet ||
                            visibleRoute is AuthenticatedRoute.Warmup ||
                            visibleRoute == AuthenticatedRoute.LiveRecording
                    val eyebrow = if (isDemoUser) {
                        "ТЕСТОВЫЙ РЕЖИМ"
                    } else {
                        "АККАУНТ"
                    }
                    val signedInAs =
                        if (isDemoUser) {
                            "Демонстрационный аккаунт"
                        } else {
                            // A null or blank email shows the loading text until an address
                            // arrives. Demo users never show an email.
                            accountEmail?.takeIf { it.isNotBlank() } ?: "Загружаем адрес…"
                        }
                    SettingsRouteHost(
                        settingsDestination,
                        trainingContext,
                        signalPreferencesStore,
                        wearableController,
                        wearableScope,
                        accountActions,
                        profileScope,
                        eyebrow,
                        signedInAs,
                        programGoalTitle(coordinatorState, profileScope),
                        equipmentStore,
                        equipmentScope,
                        coordinatorState,
                        equipmentProfile?.summaryText(),
                        equipmentProfile?.plateDenominations().orEmpty(),
                        onHistoryBack,
                        onSettingsNavigate,
                        {
                            // Each callback first clears the settings overlay. The ones that open
                            // another screen then set a separate state, so the overlay never stays
                            // open on top of the screen it led to.
                            settingsDestinationState.value = null
                        },
                        {
                            settingsDestinationState.value = null
                            accountSettingsDestinationState.value = SettingsDestination.Privacy
                        },
                        {
                            settingsDestinationState.value = null
                            accountSettingsDestinationState.value = SettingsDestination.Equipment
                        },
                        {
                            settingsDestinationState.value = null
                            accountSettingsDestinationState.value = SettingsDestination.SensorPosition
                        },
                        {
                            settingsDestinationState.value = null
                            // Goal selection opens by publishing the goal scope, not through a
                            // SettingsDestination.
                            goalSelectionScopeState.value = goalScope
                        },
                        { title: String ->
                            settingsDestinationState.value = null
                            // Destinations without a screen of their own go through Pending,
                            // carrying the title that was tapped.
                            accountSettingsDestinationState.value = SettingsDestination.Pending(title)
                        },
                    )
                }
            }

            // The quick-set button is shown only in solo mode, and it sits between the content
            // area and the tab bar.
            if (isSoloMode) {
                Box(
                    modifier = with(this@Box) { Modifier.align(Alignment.BottomCenter) }
                        .fillMaxWidth()
                        .padding(start = 22.dp, top = 8.dp, end = 22.dp)
                        .height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xFF111114))
                        .clickable { onQuickSet() },
                    contentAlignment = Alignment.Center,
                ) {

                    Text(

                        text = "Быстрый подход",
                        color = Color(0xFFF4F3F1),
                        style =
                            aiGymTypography.bodyMedium.copy(
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                    )
                }
            }

            // The tab bar is hidden on detail, recording, warmup and goal-selection style routes.
            // FreeSet keeps the bar only when quickOnly is set. Any nonzero chrome.hideRequests
            // hides it regardless of route.
            if (visibleRoute !is AuthenticatedRoute.Pending &&
                visibleRoute !is AuthenticatedRoute.WorkoutDetail &&
                visibleRoute != AuthenticatedRoute.PersonalData &&
                visibleRoute != AuthenticatedRoute.Access &&
                visibleRoute !is AuthenticatedRoute.GoalSelection &&
                visibleRoute != AuthenticatedRoute.LiveRecording &&
                visibleRoute !is AuthenticatedRoute.Warmup &&
                (visibleRoute !is AuthenticatedRoute.FreeSet || visibleRoute.quickOnly) &&
                chrome.hideRequests == 0
            ) {
                SoloTabBar(visibleRoute, onTabSelected)
            }
        }

        // Covers slide up from below their own height in 350 ms and slide back down in 300 ms.
        AnimatedVisibility(
            visible = coverRoute != null,
            enter =
                slideInVertically(
                    animationSpec = tween(durationMillis = 350, easing = FastOutSlowInEasing),
                    initialOffsetY = { height -> height },
                ),
            exit =
                slideOutVertically(
                    animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
                    targetOffsetY = { height -> height },
                ),
        ) {
            // Draws the cached route rather than coverRoute, which is already null during the exit
            // animation. Without this the cover would vanish at once instead of sliding out.
            lastCoverRoute.value?.let { stableRoute ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    routeContent(stableRoute)
                }
            }
        }
        // Checks routeState rather than visibleRoute, so this opens only when Calendar is the
        // current route itself. Because it is the last child of the outer Box, it draws above the
        // cover layer and everything else.
        if (routeState.value == AuthenticatedRoute.Calendar && calendarHistoryVisibleState.value) {
            HistoryProgressRouteHost(
                progressStore,
                historyStore,
                historyScope,
                coordinatorState,
                onHistoryBack,
                { calendarHistoryVisibleState.value = false },
                isDemoUser,
                repMaxState,
                sensorsScope,
                onOpenHistoryEntry,
            )
        }
    }
}
