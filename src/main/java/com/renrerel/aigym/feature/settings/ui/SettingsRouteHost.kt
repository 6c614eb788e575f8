/*
 * Shows the settings screens inside a full-screen dialog that acts as a bottom sheet. The sheet
 * slides up on entry, can be dragged down by its header, and slides fully out before any close or
 * navigation callback runs. SettingsRouteHost owns the sheet's offsets and picks the screen from
 * the destination. SettingsSheetWindowChrome makes the dialog window transparent and edge to edge,
 * then puts back the window's earlier bar colours, background, dim and icon flags when it leaves
 * composition. AdditionalSettingsRoute shows a loading screen until a profile scope exists and the
 * signal, wearable and account collaborators are configured for it, then wires store state and
 * edits into TrainingSettingsScreen, tagging each edit with the scope it was made under.
 */
package com.renrerel.aigym.feature.settings.ui

import android.Manifest
import android.graphics.Color as AndroidColor
import android.graphics.drawable.ColorDrawable
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator
import com.renrerel.aigym.feature.settings.data.AccountActions
import com.renrerel.aigym.feature.settings.data.SignalPreferenceScope
import com.renrerel.aigym.feature.settings.data.SignalPreferencesStore
import com.renrerel.aigym.feature.settings.equipment.EquipmentStore
import com.renrerel.aigym.feature.settings.equipment.ui.EquipmentRouteDestination
import com.renrerel.aigym.feature.settings.equipment.ui.EquipmentRouteHost
import com.renrerel.aigym.feature.settings.profile.ProfileStore
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationAvailability
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationScope
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationsController
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun SettingsRouteHost(
    destination: SettingsDestination,
    originDarkStatusBar: Boolean = false,
    signalPreferencesStore: SignalPreferencesStore,
    wearableNotificationsController: WearableNotificationsController,
    wearableNotificationScope: WearableNotificationScope?,
    accountActions: AccountActions,
    profileScope: ProfileStore.Scope?,
    accountTitle: String,
    accountDetail: String,
    currentGoalTitle: String?,
    equipmentStore: EquipmentStore,
    equipmentScope: EquipmentStore.Scope?,
    coordinatorState: AuthenticatedHomeCoordinator.State,
    equipmentSummaryText: String?,
    equipmentPlateDenominations: List<Double>,
    onResolveRetry: () -> Unit,
    onLogout: (Long) -> Unit,
    onClose: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenEquipment: () -> Unit,
    onOpenSensorPosition: () -> Unit,
    onOpenGoalSelection: () -> Unit,
    onOpenPending: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Sheet travel equals the screen height in pixels, so an offset of this size places the sheet
    // just below the screen; for example, 800dp at density 2.75 gives 2200px.
    val maxSheetHeightPx = with(density) { configuration.screenHeightDp.dp.toPx() }
    // A header drag must go past 120dp (330px at density 2.75) for its release to dismiss the
    // sheet; shorter drags spring back to fully open.
    val dismissThresholdPx = with(density) { 120.dp.toPx() }

    // Sheet vertical offset (0 = fully open, maxSheetHeightPx = collapsed)
    val sheetOffset = remember { Animatable(maxSheetHeightPx) }
    // Scope tied to this composition, used to launch the exit and spring-back animations from
    // plain callbacks.
    val scope = rememberCoroutineScope()
    // Set when the exit animation starts and not cleared in this function. It blocks a second
    // dismissal, disables the status-bar strip, and makes header drag updates ignore input.
    var isDismissing by remember { mutableStateOf(false) }
    // Finger offset added on top of the animated offset while the header is dragged, so pointer
    // events change plain state instead of driving the Animatable.
    var dragOffset by remember { mutableFloatStateOf(0f) }

    // On open: slide the sheet up from below the screen over 350ms
    LaunchedEffect(Unit) {
        sheetOffset.animateTo(
            targetValue = 0f,
            animationSpec = tween(350, easing = FastOutSlowInEasing),
        )
    }

    // Every close or outward navigation goes through here. The sheet animates to maxSheetHeightPx
    // and only then runs the callback, and the isDismissing guard lets only the first of several
    // quick taps through.
    fun dismissThen(action: () -> Unit) {
        if (isDismissing) return
        isDismissing = true
        scope.launch {
            sheetOffset.animateTo(
                targetValue = maxSheetHeightPx,
                animationSpec = tween(350, easing = FastOutSlowInEasing),
            )
            action()
        }
    }

    // Each route callback is wrapped in dismissThen, so the screens trigger the exit animation.
    // onOpenPending and onLogout are passed on unwrapped and run without it.
    val dismiss = { dismissThen(onClose) }
    val openPrivacyRoute = { dismissThen(onOpenPrivacy) }
    val openEquipmentRoute = { dismissThen(onOpenEquipment) }
    val openSensorRoute = { dismissThen(onOpenSensorPosition) }
    val openGoalRoute = { dismissThen(onOpenGoalSelection) }

    // Moves the sheet back to fully open after a header drag that did not dismiss it
    fun onHeaderDragEnd() {
        if (isDismissing) return
        // A zero or upward-clamped drag has not moved the sheet, so there is nothing to spring
        // back.
        if (dragOffset > 0f) {
            val currentOffset = dragOffset
            dragOffset = 0f
            scope.launch {
                sheetOffset.snapTo(sheetOffset.value + currentOffset)
                sheetOffset.animateTo(
                    targetValue = 0f,
                    animationSpec = tween(350, easing = FastOutSlowInEasing),
                )
            }
        }
    }

    // Back press and outside taps do not reach onDismissRequest. Closing goes through the
    // status-bar strip, the header drag or a screen's own onClose, each of which runs the exit
    // animation; the last two properties let the sheet draw under the system bars.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Called inside the dialog content so LocalView there belongs to the dialog's window, not
        // the activity's.
        SettingsSheetWindowChrome(originDarkStatusBar)

        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Compute offset accounting for both drag and animation
            val totalOffset = (sheetOffset.value + dragOffset).coerceIn(0f, maxSheetHeightPx)

            // Compute backdrop alpha: fully opaque at offset=0, 0 at maxSheetHeightPx
            val backdropAlpha = if (maxSheetHeightPx > 0f) {
                (1f - totalOffset / maxSheetHeightPx).coerceIn(0f, 1f)
            } else {
                // A zero screen height would divide by zero, so the backdrop stays at full
                // strength instead.
                1f
            }

            // Backdrop: semi-transparent black, fades with sheet
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.20f * backdropAlpha)),
            )

            // Top strip over the status bar (tap to dismiss)
            val statusBarTopDp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
            // The sheet starts below this band because of its top padding, so taps here start the
            // animated dismissal; after dismissal begins the strip stops responding.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .height(statusBarTopDp)
                    .clickable(
                        enabled = !isDismissing,
                        onClick = dismiss,
                    ),
            )

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // The sheet moves by the unclamped sum of animation and drag, while the
                        // backdrop alpha uses the clamped totalOffset.
                        translationY = sheetOffset.value + dragOffset
                    }
                    .padding(top = statusBarTopDp)
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = { /* consume — do not propagate to backdrop */ })
                    }
                    .clip(RoundedCornerShape(topStart = 40.dp, topEnd = 40.dp))
                    .background(
                        if (destination == SettingsDestination.Additional) {
                            // The additional-settings screen sits on white; every other
                            // destination uses the dark sheet background.
                            Color.White
                        } else {
                            SettingsDark.background
                        },
                    ),
            ) {
                // Content area, kept clear of the navigation bar
                val contentAreaModifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding()
                Box(modifier = contentAreaModifier) {
                    // A Pending destination draws nothing inside the sheet, leaving only the
                    // background and the drag zone.
                    when (destination) {
                        SettingsDestination.Additional -> AdditionalSettingsRoute(
                            store = signalPreferencesStore,
                            wearableNotificationsController = wearableNotificationsController,
                            wearableNotificationScope = wearableNotificationScope,
                            accountActions = accountActions,
                            scope = profileScope,
                            accountTitle = accountTitle,
                            accountDetail = accountDetail,
                            currentGoalTitle = currentGoalTitle,
                            equipmentStore = equipmentStore,
                            equipmentScope = equipmentScope,
                            equipmentSummaryText = equipmentSummaryText,
                            equipmentPlateDenominations = equipmentPlateDenominations,
                            onLogout = onLogout,
                            onClose = dismiss,
                            onOpenPrivacy = openPrivacyRoute,
                            onOpenEquipment = openEquipmentRoute,
                            onOpenSensorPosition = openSensorRoute,
                            onOpenGoalSelection = openGoalRoute,
                            onOpenPending = onOpenPending,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // The privacy screen gets only the animated dismiss; it needs none of the
                        // stores.
                        SettingsDestination.Privacy -> PrivacyPolicyScreen(
                            onClose = dismiss,
                            modifier = Modifier.fillMaxSize(),
                        )
                        // Both equipment destinations share one EquipmentRouteHost, told which of
                        // its two pages to open.
                        SettingsDestination.Equipment,
                        SettingsDestination.SensorPosition,
                            ->
                            EquipmentRouteHost(
                                store = equipmentStore,
                                scope = equipmentScope,
                                state = coordinatorState,
                                destination = if (destination == SettingsDestination.SensorPosition) {
                                    EquipmentRouteDestination.SensorPosition
                                } else {
                                    EquipmentRouteDestination.Equipment
                                },
                                onClose = dismiss,
                                onResolveRetry = onResolveRetry,
                                modifier = Modifier.fillMaxSize(),
                            )
                        is SettingsDestination.Pending -> Unit
                    }
                }

                // Drag zone over the top 77dp of the sheet; dragging it down moves the sheet
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .height(77.dp)
                        .padding(end = 92.dp) // the trailing 92dp stays free for the header's own controls
                        .pointerInput(maxSheetHeightPx, isDismissing) {
                            // Keying on isDismissing and maxSheetHeightPx restarts the detector
                            // when either changes, so its lambdas use the current clamp and
                            // dismissal state.
                            detectVerticalDragGestures(
                                onDragEnd = {
                                    if (dragOffset > dismissThresholdPx) {
                                        // Release past the threshold dismisses; for example, a
                                        // 150dp drag exceeds 120dp and closes the sheet, while an
                                        // 80dp drag springs back.
                                        dismiss()
                                    } else {
                                        onHeaderDragEnd()
                                    }
                                },
                                onDragCancel = { onHeaderDragEnd() },
                                onVerticalDrag = { change, dragAmount ->
                                    if (!isDismissing) {
                                        // Consuming the change keeps the content beneath the drag
                                        // zone from also receiving the movement.
                                        change.consume()
                                        // The clamp stops upward drags at fully open and downward
                                        // drags at the screen height; for example, a drag of -40px
                                        // from 0 stays at 0.
                                        dragOffset = (dragOffset + dragAmount).coerceIn(0f, maxSheetHeightPx)
                                    }
                                },
                            )
                        },
                )
            }
        }
    }
}

/**
 * Styles the dialog window for the sheet and restores the earlier window state on dispose.
 */
@Composable
private fun SettingsSheetWindowChrome(
    originDarkStatusBar: Boolean,
) {
    val view = LocalView.current
    // The dialog's window is reached through the content view's parent. If that parent is not a
    // DialogWindowProvider there is no window to style, so nothing is applied.
    val host = view.parent as? DialogWindowProvider
    val window = host?.window ?: return
    // Snapshot previous state in a non-composable scope so DisposableEffect can
    // restore it on exit. Using composition-level locals here would read the
    // *current* value instead of the pre-change value.
    DisposableEffect(window, view) {
        val priorStatus = window.statusBarColor
        val priorNavigation = window.navigationBarColor
        val priorBackground = window.decorView.background
        val priorDimAmount = window.attributes.dimAmount
        // The contrast-enforcement properties exist from API 29. On older versions the saved
        // values stay null and the properties are neither changed nor restored.
        val navigationContrastApi = android.os.Build.VERSION.SDK_INT >= 29
        val priorNavigationContrast = if (navigationContrastApi) {
            window.isNavigationBarContrastEnforced
        } else {
            null
        }
        val priorStatusContrast = if (navigationContrastApi) {
            window.isStatusBarContrastEnforced
        } else {
            null
        }
        val insetsController = WindowCompat.getInsetsController(window, view)
        val priorLightStatus = insetsController.isAppearanceLightStatusBars
        val priorLightNavigation = insetsController.isAppearanceLightNavigationBars

        window.statusBarColor = AndroidColor.TRANSPARENT
        window.navigationBarColor = AndroidColor.TRANSPARENT
        // A transparent window background means only the Compose backdrop and sheet are seen
        // behind the bars.
        window.setBackgroundDrawable(ColorDrawable(AndroidColor.TRANSPARENT))
        val attrs = window.attributes
        // The system dim is removed; the backdrop Box supplies its own fading darkening instead.
        attrs.dimAmount = 0f
        // The dim change is written back through the window's attributes setter so the window
        // applies it.
        window.attributes = attrs
        if (navigationContrastApi) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        // A dark status bar behind the dialog gets icons for a dark bar, otherwise icons for a
        // light bar; navigation-bar icons are set for a dark bar.
        insetsController.isAppearanceLightStatusBars = !originDarkStatusBar
        insetsController.isAppearanceLightNavigationBars = false

        onDispose {
            window.statusBarColor = priorStatus
            window.navigationBarColor = priorNavigation
            window.setBackgroundDrawable(priorBackground)
            // Same write-back pattern as above: the restored dim amount takes effect only when the
            // attributes are reassigned.
            window.attributes = window.attributes.also { it.dimAmount = priorDimAmount }
            if (navigationContrastApi) {
                // Inside this branch the saved values were read on API 29+, so they are non-null
                // and the false fallback is not reached.
                window.isNavigationBarContrastEnforced = priorNavigationContrast ?: false
                window.isStatusBarContrastEnforced = priorStatusContrast ?: false
            }
            insetsController.isAppearanceLightStatusBars = priorLightStatus
            insetsController.isAppearanceLightNavigationBars = priorLightNavigation
        }
    }
}

/**
 * Shows the training settings once the profile scope is known and configured, and turns screen
 * edits into store calls tagged with scope keys.
 */
@Composable
private fun AdditionalSettingsRoute(
    store: SignalPreferencesStore,
    wearableNotificationsController: WearableNotificationsController,
    wearableNotificationScope: WearableNotificationScope?,
    accountActions: AccountActions,
    scope: ProfileStore.Scope?,
    accountTitle: String,
    accountDetail: String,
    currentGoalTitle: String?,
    equipmentStore: EquipmentStore,
    equipmentScope: EquipmentStore.Scope?,
    equipmentSummaryText: String?,
    equipmentPlateDenominations: List<Double>,
    onLogout: (Long) -> Unit,
    onClose: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenEquipment: () -> Unit,
    onOpenSensorPosition: () -> Unit,
    onOpenGoalSelection: () -> Unit,
    onOpenPending: (String) -> Unit,
    modifier: Modifier,
) {
    // With no profile scope there is nothing to load preferences for, so only the loading screen
    // shows, with back closing settings.
    if (scope == null) {
        SettingsScopeLoading(modifier = modifier, onClose = onClose)
        return
    }
    // Rebuilt only when the profile scope changes, so every setter call carries the account and
    // demo flag it was made under.
    val signalScope = remember(scope) {
        SignalPreferenceScope(
            accountId = scope.accountId,
            isDemo = scope.isDemo,
        )
    }
    // The wearable scope is used only when its account, session generation and demo flag all match
    // the profile scope. Otherwise wearable toggles and tests do nothing, and permission results
    // are dropped.
    val activeWearableScope = wearableNotificationScope?.takeIf { wearable ->
        wearable.accountId == scope.accountId &&
            wearable.generation == scope.sessionGeneration &&
            wearable.isDemo == scope.isDemo
    }
    // Built here from the profile scope; within this function only the account and demo fields of
    // the scope are used elsewhere.
    val accountScope = remember(scope) {
        AccountActions.Scope(
            accountId = scope.accountId,
            sessionGeneration = scope.sessionGeneration,
            isDemo = scope.isDemo,
        )
    }
    // Records which profile scope the LaunchedEffect below has finished configuring. It resets to
    // null when the scope changes, so the loading screen shows until configuration for the new
    // scope completes.
    var configuredScope by remember(scope) { mutableStateOf<ProfileStore.Scope?>(null) }
    val preferences by store.preferences.collectAsState()
    val equipmentState by equipmentStore.state.collectAsState()
    val wearableNotificationState by wearableNotificationsController.state.collectAsState()
    val context = LocalContext.current
    // Scope that launched the pending permission request. Keying on activeWearableScope drops it
    // when the wearable scope changes.
    var permissionRequestScope by remember(activeWearableScope) {
        mutableStateOf<WearableNotificationScope?>(null)
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val requested = permissionRequestScope
        // Cleared before any check so one permission result is never applied twice.
        permissionRequestScope = null
        // The result is applied only if the request was made under the still-active wearable
        // scope; a result arriving after an account or session switch is ignored.
        if (requested == null || requested != activeWearableScope) {
            return@rememberLauncherForActivityResult
        }
        // A grant enables forwarding for that scope. A denial records that the permission is
        // required, and the status text then shows that.
        if (granted) {
            wearableNotificationsController.setEnabled(
                expected = requested,
                enabled = true,
            )
        } else {
            wearableNotificationsController.recordPermissionRequired(requested)
        }
    }
    // Re-runs when either scope changes and configures the signal store, the wearable controller
    // and account actions before marking the scope configured.
    LaunchedEffect(scope, activeWearableScope) {
        store.configure(
            accountId = scope.accountId,
            isDemo = scope.isDemo,
        )
        activeWearableScope?.let(wearableNotificationsController::configure)
        accountActions.configure(
            accountId = scope.accountId,
            sessionGeneration = scope.sessionGeneration,
            isDemo = scope.isDemo,
        )
        configuredScope = scope
    }
    // Also waits until the preferences flow has produced a value.
    if (configuredScope != scope || preferences == null) {
        SettingsScopeLoading(modifier = modifier, onClose = onClose)
        return
    }
    // Delegated properties cannot be smart-cast, so the null already excluded above is asserted
    // once here and the non-null copy is used below.
    val currentPreferences = checkNotNull(preferences)
    // Spacing is shown only when equipment is Ready with a profile; otherwise the screen gets
    // null.
    val equipmentReady = equipmentState as? EquipmentStore.State.Ready
    // BigDecimal becomes Double for the screen and is converted back with BigDecimal.valueOf on
    // save. valueOf uses the Double's decimal text, so 0.45 stays 0.45 rather than its binary
    // expansion.
    val sensorSpacingM = equipmentReady?.profile
        ?.sensorSpacingM
        ?.toDouble()

    TrainingSettingsScreen(
        sensorSpacingM = sensorSpacingM,
        voiceCoaching = currentPreferences.voice,
        haptics = currentPreferences.haptics,
        premiumSound = currentPreferences.sound,
        onVoiceChange = { enabled ->
            store.setVoice(enabled, signalScope)
        },
        onHapticsChange = { enabled ->
            store.setHaptics(enabled, signalScope)
        },
        onPremiumSoundChange = { enabled ->
            store.setSound(enabled, signalScope)
        },
        onSensorSpacingChange = { nextSpacingM ->
            val expectedScope = equipmentScope
            val expectedProfile = equipmentReady?.profile
            if (expectedScope == null) {
                "Положение датчиков пока недоступно."
            } else if (expectedProfile == null) {
                "Сначала укажите гриф и блины в настройках."
            } else {
                // The lambda returns null on success or a message for the screen. Busy and
                // ScopeChanged throw CancellationException instead of returning text; on the JVM
                // this is the same type coroutines use for cancellation.
                when (val result = equipmentStore.saveSpacing(BigDecimal.valueOf(nextSpacingM), expectedScope)) {
                    is EquipmentStore.Result.Saved -> null
                    EquipmentStore.Result.Busy ->
                        throw CancellationException("Equipment save already in progress")
                    EquipmentStore.Result.ScopeChanged ->
                        throw CancellationException("Equipment scope changed")
                    EquipmentStore.Result.RefreshRequired -> {
                        // The store is reloaded for the same scope before the retry message is
                        // returned, so the next attempt starts from fresh equipment data.
                        equipmentStore.load(expectedScope)
                        "Проверьте интернет и повторите выбор."
                    }
                    is EquipmentStore.Result.Failed -> {
                        // Among failures only a conflict triggers a reload; the others just show
                        // the retry message.
                        if (result.failure == EquipmentStore.Failure.ConflictRefreshRequired) {
                            equipmentStore.load(expectedScope)
                        }
                        "Проверьте интернет и повторите выбор."
                    }
                    else -> "Проверьте интернет и повторите выбор."
                }
            }
        },
        currentGoalTitle = currentGoalTitle,
        wearableEnabled = wearableNotificationState.enabled,
        wearableStatus = wearableStatusText(
            wearableNotificationState.availability,
            wearableNotificationState.lastFailure,
        ),
        onWearableChange = { enabled ->
            activeWearableScope?.let { wearable ->
                // Without the Android permission the controller keeps the switch off; the
                // permission result enables it for this scope.
                if (wearableNotificationsController.setEnabled(wearable, enabled) ==
                    WearableNotificationAvailability.PERMISSION_REQUIRED
                ) {
                    // The requesting scope is saved before launching so the result callback can
                    // check it still matches.
                    permissionRequestScope = wearable
                    // POST_NOTIFICATIONS is a runtime permission from API 33. Until it is granted,
                    // the controller reports PERMISSION_REQUIRED and keeps forwarding off.
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        },
        onWearableTest = { activeWearableScope?.let(wearableNotificationsController::sendTest) },
        onOpenGoalSelection = onOpenGoalSelection,
        onOpenSensorPosition = onOpenSensorPosition,
        onClose = onClose,
        modifier = modifier,
    )
}

/**
 * Placeholder shown while the scope or preferences load.
 */
@Composable
private fun SettingsScopeLoading(
    modifier: Modifier,
    onClose: () -> Unit,
) {
    // Back closes settings during loading; when used by the host, onClose is the animated dismiss.
    BackHandler(onBack = onClose)
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Загрузка настроек…",
            color = SettingsDark.text,
            style = aiGymTypography.bodyMedium,
        )
    }
}

/**
 * A recorded failure takes precedence over the current availability. For example, availability
 * READY with lastFailure SYSTEM_DISABLED shows the system-disabled text.
 */
private fun wearableStatusText(
    availability: WearableNotificationAvailability,
    lastFailure: WearableNotificationAvailability?,
): String = when (lastFailure ?: availability) {
    WearableNotificationAvailability.READY ->
        "Готово. Настройте переадресацию в Mi Fitness."
    WearableNotificationAvailability.DISABLED_BY_USER ->
        "Выключено. Браслет настраивается в Mi Fitness."
    WearableNotificationAvailability.PERMISSION_REQUIRED ->
        "Разрешите уведомления Android, чтобы включить переадресацию."
    WearableNotificationAvailability.SYSTEM_DISABLED ->
        "Уведомления приложения отключены в Android."
    WearableNotificationAvailability.CHANNEL_DISABLED ->
        "Канал «Тренировки» отключён в Android."
}

/**
 * The demo-mode block gets its own text, while Unavailable and Rejected share one retry message.
 * The when has no else, so it must cover every Failure value to compile.
 */
private fun deletionMessage(failure: AccountActions.Failure): String = when (failure) {
    AccountActions.Failure.DemoModeBlocked ->
        "Удаление недоступно в демонстрационном режиме."
    AccountActions.Failure.Unavailable,
    AccountActions.Failure.Rejected,
    -> "Не удалось связаться с сервером. Аккаунт на месте — попробуйте ещё раз."
}
