/*
 * Chooses the app's top-level UI from the session state. Restoring, restore-unavailable and
 * signed-out states get their own screens or a small auth navigation graph. Signed-in and
 * offline-cached sessions get the authenticated shell. The shell part resolves a coordinator scope
 * and a profile scope each time the owner or the offline generation changes, and builds every
 * feature scope from that one resolved scope. Each post-event invalidation runs only after the
 * expected scope has been checked against the live session. Connectivity transitions set a pending
 * measurement-retry flag, and a separate effect consumes that flag.
 */
package com.renrerel.aigym.core.navigation

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.renrerel.aigym.core.app.AppComposition
import com.renrerel.aigym.core.network.ValidatedConnectivitySignal
import com.renrerel.aigym.core.session.SessionState
import com.renrerel.aigym.feature.auth.AboutRoute
import com.renrerel.aigym.feature.auth.AuthFlowController
import com.renrerel.aigym.feature.auth.LoginScreen
import com.renrerel.aigym.feature.auth.RegisterScreen
import com.renrerel.aigym.feature.auth.SessionRestoreLoadingScreen
import com.renrerel.aigym.feature.auth.SessionRestoreUnavailableScreen
import com.renrerel.aigym.feature.auth.WelcomeRoute
import com.renrerel.aigym.feature.calendar.CalendarStore
import com.renrerel.aigym.feature.freeset.ui.FreeWarmupVisualState
import com.renrerel.aigym.feature.goal.GoalStore
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.home.presentation.AuthenticatedShell
import com.renrerel.aigym.feature.home.presentation.DemoVisualFixtures
import com.renrerel.aigym.feature.home.ui.HomeUiState
import com.renrerel.aigym.feature.measurement.MeasurementOutboxTrigger
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.program.ProgramAcknowledgement
import com.renrerel.aigym.feature.program.ProgramCompletionEvent
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ui.ProgramExecutionVisualState
import com.renrerel.aigym.feature.progress.ui.RepMaxVisualState
import com.renrerel.aigym.feature.recording.ui.LiveRecordingVisualState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.sensors.ui.SensorsVisualState
import com.renrerel.aigym.feature.settings.equipment.EquipmentStore
import com.renrerel.aigym.feature.settings.profile.ProfileStore
import kotlinx.coroutines.launch

/**
 * These are the only two states that carry an account identity. AiGymNavigation relies on this
 * predicate so that its owner construction always finds one of the two casts non-null.
 */
fun usesAuthenticatedShell(state: SessionState): Boolean =
    state is SessionState.SignedIn || state is SessionState.OfflineCached

/**
 * The session store's flow drives everything here. The authenticated branch and the signed-out
 * branch are never composed together, so leaving one disposes all of its remembered state and
 * effects.
 */
@Composable
internal fun AiGymNavigation(composition: AppComposition) {
    val sessionStore = composition.session.sessionStore
    val sessionState by sessionStore.state.collectAsState()
    // This holds the latest sessionState as a State object. SignedOutNavigation reads it inside
    // dispose callbacks, and a plain captured value would still show the state from first
    // composition.
    val currentSessionState = rememberUpdatedState(sessionState)
    val scope = rememberCoroutineScope()
    // The controller is recreated only when the store or coroutine scope changes, so login and
    // registration form state survives recompositions and session-state flips within the
    // signed-out branch.
    val authController = remember(sessionStore, scope) {
        AuthFlowController(sessionStore, scope)
    }

    // Keyed on the store instance, so restore runs once per store and not on every recomposition.
    // The resulting state change is what moves the UI out of Restoring.
    LaunchedEffect(sessionStore) { sessionStore.restore() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        if (usesAuthenticatedShell(sessionState)) {
            val offlineAuthenticatedState = sessionState as? SessionState.OfflineCached
            val signedInState = sessionState as? SessionState.SignedIn

            // SignedIn wins when present. The error branch can only be reached if
            // usesAuthenticatedShell admits a state that is neither of the two casts.
            val owner =
                signedInState?.let { signedIn ->
                    AuthenticatedOwner.online(signedIn.account, signedIn.isDemo)
                }
                    ?: offlineAuthenticatedState?.let { AuthenticatedOwner.offline(it) }
                    ?: error("Authenticated shell requires an authenticated state")
            // `offline` is non-null only for OfflineCached. It both keys the scope-resolution
            // effects on its generation and decides whether the offline banner is shown.
            AuthenticatedContent(
                composition = composition,
                owner = owner,
                offline = offlineAuthenticatedState,
                onOfflineRetry = {
                    scope.launch(block = revalidateOfflineCachedAction(sessionStore, composition))
                },
            )
        } else {
            // SignedIn and OfflineCached never reach this when because of the branch above. Any
            // state not listed falls to `else` and draws nothing.
            when (sessionState) {
                SessionState.Restoring -> SessionRestoreLoadingScreen()
                is SessionState.RestoreUnavailable -> SessionRestoreUnavailableScreen(
                    { scope.launch(block = retryRestoreAction(sessionStore)) },
                    { scope.launch(block = logoutAction(sessionStore)) },
                    false,
                )

                // The live State is passed, not its current value, so the destinations' dispose
                // effects can see whether a sign-in happened before they left.
                SessionState.SignedOut -> SignedOutNavigation(
                    controller = authController,
                    sessionState = currentSessionState,
                    preferences = composition.welcomeIntroPreferences,
                )

                else -> Unit
            }
        }
    }
}

/**
 * The whole banner is the tap target. With a null onRetry the click is still consumed but does
 * nothing.
 */
@Composable
private fun OfflineStatusBanner(
    onRetry: (() -> Unit)?,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFE05D3B))
            .clickable { onRetry?.invoke() }
            .padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Офлайн: доступны сохранённые тренировки и восстановление. Повторить проверку",
            color = Color.White,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Owns its own NavController, so the back stack exists only while the session is SignedOut and
 * starts over on each return to that state.
 */
@Composable
private fun SignedOutNavigation(
    controller: AuthFlowController,
    sessionState: State<SessionState>,
    preferences: WelcomeIntroPreferences,
) {
    val navController = rememberNavController()
    // Evaluated once per preferences instance. Calling markIntroSeen during this graph's lifetime
    // does not change the start destination until the graph is recreated.
    val startDestination = remember(preferences) {
        if (preferences.isIntroSeen) "login" else "welcome"
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
        // Only moving to and back from registration slides; other switches are instant.
        enterTransition = { EnterTransition.None },
        exitTransition = {
            if (targetState.destination.route == "register") {
                // The labelled return exits the transition lambda with the slide. A 1080 px wide
                // screen leaving for register moves to x = -360 while register slides in from the
                // right.
                return@NavHost slideOutHorizontally(
                    animationSpec = tween(350),
                    targetOffsetX = { -it / 3 },
                )
            }
            ExitTransition.None
        },
        popEnterTransition = {
            if (initialState.destination.route == "register") {
                // This mirrors the exit above. Popping back from register brings the previous
                // screen in from -1/3 of its width to 0.
                return@NavHost slideInHorizontally(
                    animationSpec = tween(350),
                    initialOffsetX = { -it / 3 },
                )
            }
            EnterTransition.None
        },
        popExitTransition = { ExitTransition.None },
    ) {
        composable("welcome") {
            // Both actions mark the intro as seen before navigating, so a later graph starts at
            // login. onExistingAccount uses navigateToLogin, which clears the stack above the
            // start destination.
            WelcomeRoute(
                onStart = {
                    preferences.markIntroSeen()
                    navController.navigate("about")
                },
                onExistingAccount = {
                    preferences.markIntroSeen()
                    navController.navigateToLogin()
                },
            )
        }

        composable("about") {
            // Runs only when this destination leaves composition. Login and demo attempts are
            // cancelled only while the session is still SignedOut, so an attempt that has just
            // signed in is left alone. `sessionState` is a `State` so the value read here is the one
            // at dispose time, not the one at first composition.
            DisposableEffect(Unit) {
                SignedOutAttemptsDisposable(sessionState, controller)
            }
            // onDemo does not navigate. A successful demo sign-in changes the session state, and
            // the outer composable swaps this whole graph for the authenticated shell.
            AboutRoute(
                onBack = { navController.popBackStack() },
                onCreateAccount = {
                    preferences.markIntroSeen()
                    controller.openRegistration()
                    navController.navigate("register")
                },
                onLogin = {
                    preferences.markIntroSeen()
                    navController.navigateToLogin()
                },
                onDemo = {
                    preferences.markIntroSeen()
                    controller.submitDemo()
                },
            )
        }

        composable("login") {
            // Same rule as on "about": attempts are cancelled on leaving only while the session is
            // still SignedOut.
            DisposableEffect(Unit) {
                SignedOutAttemptsDisposableOther(sessionState, controller)
            }
            // Read directly from the controller on each composition. The field-update callbacks
            // below write back to the controller, which owns the form state.
            val loginState = controller.loginState
            LoginScreen(
                state = loginState,
                onEmailChange = controller::updateLoginEmail,
                onPasswordChange = controller::updateLoginPassword,
                onSubmit = controller::submitLogin,
                onCreateAccount = {
                    preferences.markIntroSeen()
                    controller.openRegistration(
                        email = controller.loginState.email,
                        password = controller.loginState.password,
                    )
                    navController.navigate("register")
                },
                onDemo = {
                    preferences.markIntroSeen()
                    controller.submitDemo()
                },
            )
        }

        // Register enters from a full screen width to the right and leaves the same way on pop.
        // Together with the graph-level transitions this gives a partial slide for the screen
        // underneath.
        composable(
            route = "register",
            enterTransition = {
                return@composable slideInHorizontally(
                    animationSpec = tween(350),
                    initialOffsetX = { it },
                )
            },
            popExitTransition = {
                return@composable slideOutHorizontally(
                    animationSpec = tween(350),
                    targetOffsetX = { it },
                )
            },
        ) {
            // onDispose covers every way of leaving register, including the success path and
            // system back. The explicit call in onBack only makes the reset happen before the pop
            // starts.
            DisposableEffect(Unit) {
                onDispose {
                    controller.cancelRegistrationPresentation()
                }
            }
            // The registration state lives in the controller, so values survive recomposition but
            // are reset by cancelRegistrationPresentation whenever register leaves.
            val registrationState = controller.registrationState
            RegisterScreen(
                state = registrationState,
                onEmailChanged = controller::updateRegistrationEmail,
                onPasswordChanged = controller::updateRegistrationPassword,
                onRegisterFieldChanged = controller::updateRegistrationField,
                onSubmit = {
                    controller.submitRegistration { email ->
                        controller.showRegistrationSuccess(email)
                        // This runs only from the success callback. It pops register off the
                        // stack, so pressing back from login does not return to the finished form.
                        navController.navigateToLogin()
                    }
                },
                onBack = {
                    controller.cancelRegistrationPresentation()
                    navController.popBackStack()
                },
            )
        }
    }
}

/**
 * Pops everything above the start destination but keeps the start destination, then pushes login.
 * welcome → about → register becomes welcome → login. When login is itself the start destination,
 * login → register becomes just login, and launchSingleTop stops a second copy being added.
 */
private fun NavHostController.navigateToLogin() {
    navigate("login") {
        popUpTo(graph.findStartDestination().id) {
            inclusive = false
        }
        launchSingleTop = true
    }
}

/**
 * Builds all authenticated-session wiring. It requires that `owner` and `offline` describe the
 * same session, since both key the resolution effects.
 */
@Composable
private fun AuthenticatedContent(
    composition: AppComposition,
    owner: AuthenticatedOwner,
    offline: SessionState.OfflineCached? = null,
    onOfflineRetry: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val sessionStore = composition.session.sessionStore
    // The coordinator comes from the composition. Its resolvedScope is the single source from
    // which every feature scope below is built.
    val coordinator = remember(composition) { composition.homeCoordinator }
    val context = LocalContext.current.applicationContext
    val connectivitySignal =
        remember(context) {
            ValidatedConnectivitySignal(context)
        }
    val homeState by coordinator.state.collectAsState()
    val resolvedScope by coordinator.resolvedScope.collectAsState()
    // A new holder is created per account and demo flag. The effect below fills it only after
    // confirming the session still matches this owner.
    val profileScope = remember(owner.accountId, owner.isDemo) {
        mutableStateOf<ProfileStore.Scope?>(null)
    }
    // Keyed on owner identity and offline generation. It returns early when the coordinator
    // already holds a scope for this account, demo flag and the store's current generation.
    // Otherwise it tries offline resolution, then falls back to resolving from the live SignedIn
    // state. With neither state present it resolves nothing.
    LaunchedEffect(owner.accountId, owner.isDemo, offline?.sessionGeneration) {
        val snapshot = sessionStore.snapshot()
        val current = coordinator.resolvedScope.value
        val cachedMatches = current?.accountId == owner.accountId &&
            current.sessionGeneration == snapshot.generation &&
            current.isDemo == owner.isDemo
        if (cachedMatches) return@LaunchedEffect
        offline?.let {
            if (coordinator.resolveOfflineCached(it.identity, it.sessionGeneration) != null) {
                return@LaunchedEffect
            }
        }
        // The live store state is read here rather than the owner, so an account change that
        // happened after this composition is respected.
        val signedIn = sessionStore.state.value as? SessionState.SignedIn ?: return@LaunchedEffect
        coordinator.resolve(signedIn.account)
    }
    // The scope is cleared first so the shell never sees the previous owner's profile scope while
    // this check runs.
    LaunchedEffect(owner.accountId, owner.isDemo, offline?.sessionGeneration) {
        profileScope.value = null
        val ticket = sessionStore.snapshot()
        val currentState = sessionStore.state.value
        // An OfflineCached state never matches a demo owner. Any other state, such as SignedOut
        // during logout, never matches at all.
        val stateMatches =
            when (currentState) {
                is SessionState.SignedIn ->
                    currentState.account.id == owner.accountId &&
                        currentState.isDemo == owner.isDemo

                is SessionState.OfflineCached ->
                    currentState.identity.accountId == owner.accountId &&
                        !owner.isDemo

                else -> false
            }
        // The snapshot's generation must still be current and the live state must match the owner.
        // Otherwise profileScope stays null until the next key change.
        if (!sessionStore.isCurrent(ticket.generation) || !stateMatches) return@LaunchedEffect
        profileScope.value = ProfileStore.Scope(
            accountId = owner.accountId,
            sessionGeneration = ticket.generation,
            isDemo = owner.isDemo,
        )
    }
    // Every feature scope below is null until the coordinator has resolved. They all copy the same
    // account, athlete, generation and demo flag, so the feature stores always agree on which
    // session they serve.
    val calendarScope = resolvedScope?.let { value ->
        CalendarStore.Scope(
            accountId = value.accountId,
            athleteId = value.athleteId,
            generation = value.sessionGeneration,
            isDemo = value.isDemo,
        )
    }
    val equipmentScope = resolvedScope?.let { value ->
        EquipmentStore.Scope(
            accountId = value.accountId,
            athleteId = value.athleteId,
            sessionGeneration = value.sessionGeneration,
            isDemo = value.isDemo,
        )
    }
    val historyScope = resolvedScope?.let { value ->
        HistoryStore.Scope(
            accountId = value.accountId,
            athleteId = value.athleteId,
            generation = value.sessionGeneration,
            isDemo = value.isDemo,
        )
    }
    val goalScope = resolvedScope?.let { value ->
        GoalStore.Scope(
            accountId = value.accountId,
            athleteId = value.athleteId,
            generation = value.sessionGeneration,
            isDemo = value.isDemo,
        )
    }
    // programScope also selects the execution, free-set, warmup, calibration-capture and
    // direct-calibration stores passed to the shell.
    val programScope = resolvedScope?.let { value ->
        ProgramScope(
            accountId = value.accountId,
            athleteId = value.athleteId,
            generation = value.sessionGeneration,
            isDemo = value.isDemo,
        )
    }
    val measurementScope = resolvedScope?.let { value ->
        MeasurementScope(
            accountId = value.accountId,
            athleteId = value.athleteId,
            generation = value.sessionGeneration,
            isDemo = value.isDemo,
        )
    }
    // Remembered without keys, so a pending retry set for one owner is still pending if the owner
    // changes within this content.
    val pendingMeasurementRetry = remember { mutableStateOf(false) }
    // Sensors are only available for real (non-demo) sessions.
    val sensorsScope = resolvedScope
        ?.takeUnless { it.isDemo }
        ?.let { value ->
            SensorsScope(
                accountId = value.accountId,
                athleteId = value.athleteId,
                sessionGeneration = value.sessionGeneration,
            )
        }

    // Each validated-connectivity transition revalidates an offline cached session and marks a
    // measurement retry as pending. The effect below runs the retry only for a current, non-demo,
    // SignedIn session.
    LaunchedEffect(connectivitySignal, sessionStore, coordinator) {
        // The collection runs for the lifetime of this content and is restarted only if the
        // signal, store or coordinator instance changes.
        connectivitySignal.validatedTransitions().collect(
            ReconnectPendingCollector(sessionStore, coordinator, pendingMeasurementRetry),
        )
    }
    // Re-runs whenever the flag or the measurement scope changes. If any check fails, the flag
    // stays true. For example, a transition during a demo session waits until a non-demo SignedIn
    // scope with the current generation appears.
    LaunchedEffect(pendingMeasurementRetry.value, measurementScope) {
        val scope = measurementScope ?: return@LaunchedEffect
        if (!pendingMeasurementRetry.value) return@LaunchedEffect
        val signedIn = sessionStore.state.value as? SessionState.SignedIn ?: return@LaunchedEffect
        val current = sessionStore.snapshot()
        if (
            sessionStore.isCurrent(scope.generation) &&
            current.generation == scope.generation &&
            !current.isDemo &&
            signedIn.account.id == scope.accountId &&
            !signedIn.isDemo
        ) {
            // The flag is cleared only after a retry has been issued, so the next transition is
            // needed before another one runs.
            composition.retryMeasurementOutbox(scope)
            pendingMeasurementRetry.value = false
        }
    }
    // A null scope invalidates the store, so measurements from a previous owner or generation are
    // not kept while resolution is pending.
    LaunchedEffect(measurementScope) {
        measurementScope?.let(composition.measurementStore::configure)
            ?: composition.measurementStore.invalidate()
    }
    val measurementState by composition.measurementStore.state.collectAsState()
    // The caller passes the generation it observed. The store receives that generation as well as
    // the request to log out.
    val handleLogout: (Long) -> Unit = remember(sessionStore, scope) {
        { previousGeneration ->
            scope.launch {
                sessionStore.logout(previousGeneration)
            }
        }
    }
    // This runs only when both the coordinator's resolved scope and the live SignedIn state match
    // the scope the goal screen held. A restart reported from a superseded session therefore
    // touches nothing.
    val handleGoalRestarted: (GoalStore.Scope) -> Unit =
        remember(composition, coordinator, sessionStore, owner, scope) {
            { expected ->
                val current = coordinator.resolvedScope.value
                val state = sessionStore.state.value
                val matches =
                    current?.accountId == expected.accountId &&
                        current.athleteId == expected.athleteId &&
                        current.sessionGeneration == expected.generation &&
                        current.isDemo == expected.isDemo &&
                        state is SessionState.SignedIn &&
                        state.account.id == expected.accountId &&
                        state.isDemo == expected.isDemo
                // Stores are invalidated for the expected generation before the coordinator, and
                // the follow-up check is launched last, after all invalidations.
                if (matches) {
                    composition.homeStore.invalidateForSessionGeneration(expected.generation)
                    composition.homeContextStore.invalidateForSessionGeneration(expected.generation)
                    composition.programStore.invalidateForSessionGeneration(expected.generation)
                    composition.programCompletionStore.invalidateForSessionGeneration(expected.generation)
                    composition.programWeightStore.invalidateForSessionGeneration(expected.generation)
                    composition.programCreationStore.invalidateForSessionGeneration(expected.generation)
                    composition.invalidateDirectCalibration()
                    coordinator.invalidateForSessionGeneration(expected.generation)
                    scope.launch(block = goalRestartCheck(sessionStore, expected, coordinator))
                }
            }
        }
    // The same match rule as for goal restarts. Here only the home stores and the coordinator are
    // invalidated before the asynchronous follow-up.
    val handleProgramAcknowledged: (ProgramAcknowledgement) -> Unit =
        remember(composition, coordinator, sessionStore, owner, scope) {
            { acknowledgement ->
                val expected = acknowledgement.scope
                val current = coordinator.resolvedScope.value
                val state = sessionStore.state.value
                val matches =
                    current?.accountId == expected.accountId &&
                        current.athleteId == expected.athleteId &&
                        current.sessionGeneration == expected.generation &&
                        current.isDemo == expected.isDemo &&
                        state is SessionState.SignedIn &&
                        state.account.id == expected.accountId &&
                        state.isDemo == expected.isDemo
                if (matches) {
                    composition.homeStore.invalidateForSessionGeneration(expected.generation)
                    composition.homeContextStore.invalidateForSessionGeneration(expected.generation)
                    coordinator.invalidateForSessionGeneration(expected.generation)
                    scope.launch {
                        handleProgramAcknowledged(sessionStore, expected, coordinator)
                    }
                }
            }
        }
    // The same match rule again. The calibration fixture is marked before the home, context and
    // program stores are invalidated, and then the follow-up is launched.
    val handleProgramCreated: (ProgramScope) -> Unit =
        remember(composition, coordinator, sessionStore, owner, scope) {
            { expected ->
                val current = coordinator.resolvedScope.value
                val state = sessionStore.state.value
                val matches =
                    current?.accountId == expected.accountId &&
                        current.athleteId == expected.athleteId &&
                        current.sessionGeneration == expected.generation &&
                        current.isDemo == expected.isDemo &&
                        state is SessionState.SignedIn &&
                        state.account.id == expected.accountId &&
                        state.isDemo == expected.isDemo
                if (matches) {
                    composition.markDirectCalibrationFixtureProgramCreated()
                    composition.homeStore.invalidateForSessionGeneration(expected.generation)
                    composition.homeContextStore.invalidateForSessionGeneration(expected.generation)
                    composition.programStore.invalidateForSessionGeneration(expected.generation)
                    coordinator.invalidateForSessionGeneration(expected.generation)
                    scope.launch {
                        handleProgramCreated(sessionStore, expected, coordinator)
                    }
                }
            }
        }
    // No scope check is done here. The event is passed unchanged to
    // handleProgramCompletionAcknowledged, launched in this composable's coroutine scope.
    val onProgramCompletionAcknowledged: (ProgramCompletionEvent) -> Unit =
        remember(composition, coordinator, sessionStore, owner, scope) {
            { event ->
                scope.launch {
                    handleProgramCompletionAcknowledged(
                        event = event,
                        sessionStore = sessionStore,
                        composition = composition,
                        coordinator = coordinator,
                    )
                }
            }
        }
    // Not remembered, so a new lambda is created on each recomposition. Each call launches a fresh
    // coordinator retry.
    val handleRefresh: () -> Unit = {
        scope.launch(block = retryCoordinatorAction(coordinator))
    }

    // Both calibration fixture flags are forced off for real sessions, whatever the composition
    // reports.
    val directCalibrationVisualFixtureActive =
        owner.isDemo && composition.directCalibrationVisualFixtureActive
    val legacyCalibrationVisualFixtureActive =
        owner.isDemo && composition.legacyCalibrationVisualFixtureActive
    // Called with measurementScope, which may be null before resolution.
    val demoMeasurementRecordingController =
        composition.demoMeasurementRecordingController(measurementScope)

    // Demo-only visual fixtures; real sessions get none.
    val sensorsVisualState: SensorsVisualState? = if (owner.isDemo) {
        composition.sensorsVisualState
    } else null

    val liveRecordingVisualState: LiveRecordingVisualState? = if (owner.isDemo) {
        composition.liveRecordingVisualState
    } else null

    val repMaxVisualState: RepMaxVisualState? = if (owner.isDemo) {
        composition.repMaxVisualState
    } else null

    val programExecutionVisualState: ProgramExecutionVisualState? = if (owner.isDemo) {
        composition.programExecutionVisualState
    } else null

    val freeWarmupVisualState: FreeWarmupVisualState? = if (owner.isDemo) {
        composition.freeWarmupVisualState
    } else null

    val homeVisualState: HomeUiState? = if (owner.isDemo) {
        composition.homeVisualState
    } else null
    // For a non-demo owner every field of this bundle is null.
    val demoVisualFixtures =
        DemoVisualFixtures(
            sensorsVisualState = sensorsVisualState,
            liveRecordingVisualState = liveRecordingVisualState,
            repMaxVisualState = repMaxVisualState,
            programExecutionVisualState = programExecutionVisualState,
            freeWarmupVisualState = freeWarmupVisualState,
            homeVisualState = homeVisualState,
        )

    Box {
        // Isolation key — prevents stale state from surviving identity/mode changes
        key(owner.accountId, owner.isDemo) {
            // Every scope argument may be null while resolution is pending. The shell is recreated
            // from scratch whenever the key changes.
            AuthenticatedShell(
                observability = composition.observability,
                state = homeState,
                calendarStore = composition.calendarStore,
                homeActivityStore = composition.homeActivityStore,
                weeklyStrengthStore = composition.weeklyStrengthStore,
                calendarScope = calendarScope,
                equipmentStore = composition.equipmentStore,
                equipmentScope = equipmentScope,
                historyStore = composition.historyStore,
                historyScope = historyScope,
                progressStore = composition.progressStore,
                programStore = composition.programStore,
                programExecutionStore = composition.programExecutionStore(programScope),
                freeSetStore = composition.freeSetStore(programScope),
                warmupLadderStore = composition.warmupLadderStore(programScope),
                programCompletionStore = composition.programCompletionStore,
                programWeightStore = composition.programWeightStore,
                programCreationStore = composition.programCreationStore,
                directCalibrationStore = composition.directCalibrationStore,
                directCalibrationVisualFixtureActive = directCalibrationVisualFixtureActive,
                resolveEquipmentLayout = composition::resolveEquipmentLayout,
                legacyCalibrationStore = composition.legacyCalibrationStore,
                legacyCalibrationCaptureStore = composition.legacyCalibrationCaptureStore(
                    programScope,
                ),
                legacyCalibrationVisualFixtureActive = legacyCalibrationVisualFixtureActive,
                programScope = programScope,
                measurementStore = composition.measurementStore,
                measurementScope = measurementScope,
                measurementState = measurementState,
                demoMeasurementRecordingController = demoMeasurementRecordingController,
                goalStore = composition.goalStore,
                goalScope = goalScope,
                profileStore = composition.profileStore,
                profileScope = profileScope.value,
                profileEmail = owner.profileEmail,
                signalPreferencesStore = composition.signalPreferencesStore,
                wearableNotificationsController = composition.wearableNotificationsController,
                accountActions = composition.accountActions,
                isDemo = owner.isDemo,
                demoVisualFixtures = demoVisualFixtures,
                sensorsScope = sensorsScope,
                existingSensorConnectionState =
                    composition::existingSensorConnectionState,
                acquireRealSensorsFeature = composition::acquireRealSensorsFeature,
                acquireRealCaptureFeature = composition::acquireRealCaptureFeature,
                acquireCaptureRecovery = composition::acquireCaptureRecovery,
                retryMeasurementOutbox = { measurement ->
                    composition.retryMeasurementOutbox(
                        measurement,
                        MeasurementOutboxTrigger.EXPLICIT,
                    )
                },
                acquireRealRepMaxFeature = composition::acquireRealRepMaxFeature,
                releaseWorkoutSensors = composition::releaseWorkoutSensors,
                activateWorkoutSensors = composition::activateWorkoutSensors,
                enterSensorsManagement = composition::enterSensorsManagement,
                leaveSensorsManagement = composition::leaveSensorsManagement,
                onRetry = handleRefresh,
                onGoalRestarted = handleGoalRestarted,
                onProgramAcknowledged = handleProgramAcknowledged,
                onProgramCompletionAcknowledged =
                    onProgramCompletionAcknowledged,
                onBeginProgramCreation = { program, assessment ->
                    composition.beginProgramCreation(program, assessment)
                },
                onProgramCreated = handleProgramCreated,
                onLogout = handleLogout,
                directCalibrationCaptureStore =
                    composition.directCalibrationCaptureStore(programScope),
            )
        }
        // Drawn after the shell in the same Box, so the full-width banner overlays the shell's top
        // edge rather than pushing it down.
        if (offline != null) {
            OfflineStatusBanner(onOfflineRetry)
        }
    }
}
