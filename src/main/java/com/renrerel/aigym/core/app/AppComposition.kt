/*
 * Builds the application's object graph: one session, observability and HTTP client, plus a store
 * per feature that picks a boundary from the scope it is given. Real scopes get boundaries over
 * the shared HTTP client, demo scopes get boundaries that read JSON assets, and most factories
 * raise an error when asked for the wrong kind. Every store that holds scoped data is added to one
 * invalidator group, and that group is handed to the session, so a session-generation change
 * reaches all of them, including stores created lazily later. Real sensors, capture and rep-max
 * access share one runtime, which is created under this object's monitor only after the caller
 * passes the authority checks in canAcquireRealSensors. The measurement outbox retry runs under a
 * mutex and follows a fixed order: it first queues the retained drafts, then retries the pending
 * deliveries, then finishes the drafts that are complete. The constructor's fixture flags only
 * change which demo assets and boundaries are produced.
 */
package com.renrerel.aigym.core.app

import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import com.renrerel.aigym.core.athlete.AthleteStore
import com.renrerel.aigym.core.athlete.DemoAthleteApi
import com.renrerel.aigym.core.athlete.RealAthleteApi
import com.renrerel.aigym.core.capture.CaptureDeliveryRegistry
import com.renrerel.aigym.core.capture.CaptureMode
import com.renrerel.aigym.core.capture.CaptureOwner
import com.renrerel.aigym.core.capture.CapturePhase
import com.renrerel.aigym.core.capture.CaptureRecoveryFeature
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.capture.RealCaptureServicesFactory
import com.renrerel.aigym.core.capture.ResolvedCaptureScopeProvider
import com.renrerel.aigym.core.navigation.WelcomeIntroPreferences
import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.core.observability.ClientObservability
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.core.session.SessionComposition
import com.renrerel.aigym.feature.calendar.CalendarStore
import com.renrerel.aigym.feature.calendar.RealCalendarApi
import com.renrerel.aigym.feature.directcalibration.DemoDirectCalibrationBoundaryFactory
import com.renrerel.aigym.feature.directcalibration.DemoDirectCalibrationScenario
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationCaptureStore
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationRead
import com.renrerel.aigym.feature.directcalibration.DirectCalibrationStore
import com.renrerel.aigym.feature.directcalibration.RealDirectCalibrationBoundary
import com.renrerel.aigym.feature.freeset.EquipmentResolveRead
import com.renrerel.aigym.feature.freeset.FreeSetStore
import com.renrerel.aigym.feature.freeset.RealFreeSetBoundary
import com.renrerel.aigym.feature.freeset.WarmupLadderStore
import com.renrerel.aigym.feature.freeset.ui.FreeWarmupVisualState
import com.renrerel.aigym.feature.goal.DemoGoalBoundary
import com.renrerel.aigym.feature.goal.DemoGoalState
import com.renrerel.aigym.feature.goal.GoalStore
import com.renrerel.aigym.feature.goal.RealGoalBoundary
import com.renrerel.aigym.feature.history.DemoHistoryBoundary
import com.renrerel.aigym.feature.history.HistoryStore
import com.renrerel.aigym.feature.history.RealHistoryBoundary
import com.renrerel.aigym.feature.home.HomeStore
import com.renrerel.aigym.feature.home.RealWeeklyStrengthApi
import com.renrerel.aigym.feature.home.WeeklyStrengthStore
import com.renrerel.aigym.feature.home.context.DemoContextApi
import com.renrerel.aigym.feature.home.context.HomeContextStore
import com.renrerel.aigym.feature.home.context.RealHomeContextApi
import com.renrerel.aigym.feature.home.data.DemoHomeApi
import com.renrerel.aigym.feature.home.data.RealHomeApi
import com.renrerel.aigym.feature.home.model.SoloVbtDashboardRead
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator
import com.renrerel.aigym.feature.home.ui.HomeUiState
import com.renrerel.aigym.feature.legacycalibration.DemoLegacyCalibrationBoundary
import com.renrerel.aigym.feature.legacycalibration.DemoLegacyCalibrationScenario
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationCaptureStore
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStore
import com.renrerel.aigym.feature.legacycalibration.RealLegacyCalibrationBoundary
import com.renrerel.aigym.feature.measurement.DemoMeasurementRecordingController
import com.renrerel.aigym.feature.measurement.LocalMeasurementDraftBinder
import com.renrerel.aigym.feature.measurement.LocalMeasurementDraftStore
import com.renrerel.aigym.feature.measurement.LocalMeasurementFinisher
import com.renrerel.aigym.feature.measurement.MeasurementOutboxTrigger
import com.renrerel.aigym.feature.measurement.MeasurementPresentationCache
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementStore
import com.renrerel.aigym.feature.measurement.RealMeasurementBoundary
import com.renrerel.aigym.feature.measurement.asLocalMeasurementCaptureRecovery
import com.renrerel.aigym.feature.measurement.recoverMeasurementOutboxAttempt
import com.renrerel.aigym.feature.program.DemoProgramBoundary
import com.renrerel.aigym.feature.program.ProgramBoundary
import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramExecutionStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramStore
import com.renrerel.aigym.feature.program.ProgramWeightStore
import com.renrerel.aigym.feature.program.RealProgramBoundary
import com.renrerel.aigym.feature.program.RealProgramExecutionBoundary
import com.renrerel.aigym.feature.program.SoloVbtProgramAdvanceRead
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import com.renrerel.aigym.feature.program.SoloVbtSessionFinishRead
import com.renrerel.aigym.feature.program.SoloWeightRecommendationRead
import com.renrerel.aigym.feature.program.ui.ProgramExecutionVisualState
import com.renrerel.aigym.feature.programcreation.DemoProgramCreationBoundary
import com.renrerel.aigym.feature.programcreation.ProgramBoundaryCreationAdapter
import com.renrerel.aigym.feature.programcreation.ProgramCreationBoundary
import com.renrerel.aigym.feature.programcreation.ProgramCreationScope
import com.renrerel.aigym.feature.programcreation.ProgramCreationStore
import com.renrerel.aigym.feature.progress.DemoProgressBoundary
import com.renrerel.aigym.feature.progress.ProgressStore
import com.renrerel.aigym.feature.progress.RealProgressBoundary
import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.progress.ui.RepMaxVisualState
import com.renrerel.aigym.feature.recording.ui.LiveRecordingVisualState
import com.renrerel.aigym.feature.sensors.RealSensorsFeature
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.sensors.ui.SensorsVisualState
import com.renrerel.aigym.feature.settings.data.AccountActions
import com.renrerel.aigym.feature.settings.data.AndroidSignalPreferencePersistence
import com.renrerel.aigym.feature.settings.data.RealAccountDeletionBoundary
import com.renrerel.aigym.feature.settings.data.SignalPreferencesStore
import com.renrerel.aigym.feature.settings.equipment.DemoEquipmentBoundary
import com.renrerel.aigym.feature.settings.equipment.EquipmentStore
import com.renrerel.aigym.feature.settings.equipment.RealEquipmentBoundary
import com.renrerel.aigym.feature.settings.profile.DemoProfileBoundary
import com.renrerel.aigym.feature.settings.profile.ProfileStore
import com.renrerel.aigym.feature.settings.profile.RealProfileBoundary
import com.renrerel.aigym.feature.wearablenotifications.WearableNotificationsController
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Owns the Android application object graph.
 */
@Suppress("LongParameterList")
internal class AppComposition(
    context: Context,
    private val measurementVisualFixtures: Boolean = false,
    private val programCompletionVisualFixtures: Boolean = false,
    private val programWeightUnavailableVisualFixtures: Boolean = false,
    private val directCalibrationVisualFixture: DemoDirectCalibrationScenario? = null,
    private val legacyCalibrationVisualFixture: DemoLegacyCalibrationScenario? = null,
    /** Visual fixture state for the sensors connection surface. */
    val sensorsVisualState: SensorsVisualState? = null,
    /** Visual fixture state for the live recording surface. */
    val liveRecordingVisualState: LiveRecordingVisualState? = null,
    /** Visual fixture state for the rep-max surface. */
    val repMaxVisualState: RepMaxVisualState? = null,
    /** Visual fixture state for program execution. */
    val programExecutionVisualState: ProgramExecutionVisualState? = null,
    /** Visual fixture state for the Free warm-up surface. */
    val freeWarmupVisualState: FreeWarmupVisualState? = null,
    /** Visual fixture state for the authenticated Home surface. */
    val homeVisualState: HomeUiState? = null,
) {
    /**
     * The application context is used so the graph does not keep a shorter-lived Activity context
     * alive.
     */
    private val appContext = context.applicationContext
    /**
     * This field is read and written only inside synchronized(this). Once it is true, the three
     * acquire methods return null, and closeRealSensorsRuntime returns at once on any later call.
     */
    private var compositionDestroyed = false
    /**
     * The runtime is created on the first successful acquire and then reused by all three acquire
     * methods. The lease and resume helpers read it under the monitor and return null while it
     * does not yet exist.
     */
    private var realSensorsRuntime: RealSensorsRuntime? = null
    /**
     * Stores are added here both in init and when lazy stores are first built. The same group
     * object is passed to the session, so stores added after construction still belong to the set
     * the session was given.
     */
    private val invalidators = ScopeInvalidatorGroup()

    val welcomeIntroPreferences: WelcomeIntroPreferences = WelcomeIntroPreferences(appContext)

    val athleteStore: AthleteStore = AthleteStore()

    /**
     * The invalidator set holds only the group. Every individual store is registered through
     * invalidators.add instead of being listed here.
     */
    val session: SessionComposition =
        SessionComposition.create(context.applicationContext, LocalDemoAccountProvider, setOf(invalidators))
    /**
     * The observability instance is attached to the shared HTTP client as soon as it is built, so
     * every boundary later created over session.httpClient uses the same instance.
     */
    val observability: ClientObservability =
        ClientObservability(
            sessions = session.sessionStore,
            directory = appContext.filesDir,
            appVersion = "0.2.2",
            osVersion = Build.VERSION.RELEASE,
        ).also { observability -> session.httpClient.observability = observability }
    val realAthleteApi: RealAthleteApi = RealAthleteApi(session.httpClient)
    val demoAthleteApi: DemoAthleteApi = DemoAthleteApi
    private val realHomeApi: RealHomeApi = RealHomeApi(session.httpClient)
    /**
     * Reads a whole asset as text and closes the reader through use. A missing path fails with the
     * exception thrown by assets.open, and every demo boundary that reads through this lambda sees
     * that failure.
     */
    private val demoFixtureReader: (String) -> String = { path ->
        context.applicationContext.assets.open(path).bufferedReader().use { reader ->
            reader.readText()
        }
    }
    private val demoMeasurementBoundaryCache = DemoMeasurementBoundaryCache()
    private val demoGoalState = DemoGoalState()
    /**
     * This decoder is strict. Because ignoreUnknownKeys is false, a demo fixture with any field
     * the target serializer does not declare fails to decode instead of having that field dropped.
     */
    private val demoProgramJson: Json = Json {
        ignoreUnknownKeys = false
        explicitNulls = true
    }
    /**
     * A fixture name X is loaded from demo/direct-calibration/X.json and decoded with the strict
     * decoder. The cached boundaries are dropped in invalidateDirectCalibration.
     */
    private val demoDirectCalibrationBoundaryFactory = DemoDirectCalibrationBoundaryFactory { fixture ->
        demoProgramJson.decodeFromString(
            DirectCalibrationRead.serializer(),
            demoFixtureReader("demo/direct-calibration/$fixture.json"),
        )
    }
    /**
     * This is Compose state, so readers recompose when it changes. It starts true only when a
     * direct calibration fixture was supplied, every session-generation invalidation sets it back
     * to that value, and markDirectCalibrationFixtureProgramCreated clears it.
     */
    private val directCalibrationFixtureProgramPending =
        mutableStateOf(directCalibrationVisualFixture != null)

    // Created on first use.
    private val captureRegistry by lazy {
        // The registry is built lazily, so the lambda that reads homeCoordinator (declared further
        // down) runs only after construction. The lambda reads resolvedScope at each call rather
        // than capturing one value.
        CaptureDeliveryRegistry(
            RealCaptureServicesFactory(
                filesDirectory = appContext.filesDir.toPath(),
                client = session.httpClient,
                sessions = session.sessionStore,
                resolvedScope = ResolvedCaptureScopeProvider { homeCoordinator.resolvedScope.value },
            ),
        )
    }
    /**
     * Serialises retryMeasurementOutboxLocked, so two retries for any scope never bind drafts or
     * retry deliveries at the same time.
     */
    private val measurementOutboxMutex = Mutex()
    /**
     * Real scopes share one RealHomeApi. Each demo request builds a new DemoHomeApi, but all of
     * them use the same demoGoalState, so demo goal and home reads see the same state.
     */
    val homeStore: HomeStore = HomeStore { scope ->
        if (scope.isDemo) demoHome(scope) else realHomeApi
    }

    /**
     * Each factory rejects the other kind of scope with error(), which throws
     * IllegalStateException. The demo scope copies accountId, athleteId and generation, so the
     * demo goal boundary and its home API lease the same slice of demoGoalState.
     */
    val goalStore: GoalStore = GoalStore(
        realBoundaryFactory = { scope ->
            if (scope.isDemo) error("Demo goal must not create a real boundary")
            RealGoalBoundary(session.httpClient)
        },
        demoBoundaryFactory = { scope ->
            if (!scope.isDemo) error("Real goal scope must not create a demo boundary")
            val demoScope = DemoGoalState.Scope(
                accountId = scope.accountId,
                athleteId = scope.athleteId,
                generation = scope.generation,
                isDemo = scope.isDemo,
            )
            DemoGoalBoundary(
                state = demoGoalState,
                scope = demoScope,
                home = DemoHomeApi(demoGoalState, demoScope, demoFixtureReader),
            )
        },
    )
    /**
     * The demo side goes through demoProgram, which ProgramCompletionStore and ProgramWeightStore
     * also use, so all three see the same demo goal state.
     */
    val programStore: ProgramStore = ProgramStore(
        realBoundaryFactory = { scope ->
            if (scope.isDemo) error("Demo program scope must not create a real boundary")
            RealProgramBoundary(session.httpClient)
        },
        demoBoundaryFactory = ::demoProgram,
    )
    /**
     * Like the two lazy stores below, this store joins the invalidator group only when it is first
     * built. Before that there is nothing to invalidate, and it is reached only through
     * programExecutionStore for real scopes.
     */
    private val realProgramExecutionStore by lazy {
        ProgramExecutionStore(
            boundaryFactory = { scope ->
                if (scope.isDemo) error("Demo program execution must not create a real boundary")
                RealProgramExecutionBoundary(session.httpClient)
            },
        ).also(invalidators::add)
    }
    /**
     * Reached only through freeSetStore. Each real scope gets a new RealFreeSetBoundary over the
     * shared client.
     */
    private val realFreeSetStore by lazy {
        FreeSetStore(
            boundaryFactory = { scope ->
                if (scope.isDemo) error("Demo free set must not create a real boundary")
                RealFreeSetBoundary(session.httpClient)
            },
        ).also(invalidators::add)
    }
    /**
     * The warm-up ladder also uses RealFreeSetBoundary, so warm-up and free-set calls go through
     * the same boundary type.
     */
    private val realWarmupLadderStore by lazy {
        WarmupLadderStore(
            boundaryFactory = { scope ->
                if (scope.isDemo) error("Demo warm-up must not create a real boundary")
                RealFreeSetBoundary(session.httpClient)
            },
        ).also(invalidators::add)
    }
    // App-wide scope for background publication of capture results.
    private val capturePublicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * When first built, the store registers itself for invalidation and attaches a background
     * publisher. The publisher runs on capturePublicationScope and applies recoveries through a
     * DirectCalibrationRecoveryApplier bound to this composition.
     */
    private val realDirectCalibrationCaptureStore by lazy {
        DirectCalibrationCaptureStore().also { store: DirectCalibrationCaptureStore ->
            invalidators.add(store)
            store.attachBackgroundPublisher(
                capturePublicationScope,
                DirectCalibrationRecoveryApplier(this@AppComposition)::invoke,
            )
        }
    }
    /**
     * For real scopes, the program boundary is wrapped in an adapter that exposes its creation
     * calls as a ProgramCreationBoundary.
     */
    val programCreationStore: ProgramCreationStore = ProgramCreationStore(
        realFactory = { scope ->
            if (scope.isDemo) error("Demo program creation must not create a real boundary")
            ProgramBoundaryCreationAdapter(RealProgramBoundary(session.httpClient))
        },
        demoFactory = ::demoProgramCreation,
    )

    val programCompletionStore: ProgramCompletionStore = ProgramCompletionStore(
        realBoundaryFactory = { scope ->
            if (scope.isDemo) error("Demo program completion must not create a real boundary")
            RealProgramBoundary(session.httpClient)
        },
        demoBoundaryFactory = ::demoProgram,
    )
    /**
     * The equipment factory has three outcomes. A demo scope with the weight-unavailable flag gets
     * DemoAbsentEquipmentBoundary, any other demo scope gets a new DemoEquipmentBoundary, and a
     * real scope gets a RealEquipmentBoundary.
     */
    val programWeightStore: ProgramWeightStore = ProgramWeightStore(
        realBoundaryFactory = { scope ->
            if (scope.isDemo) error("Demo program weight must not create a real boundary")
            RealProgramBoundary(session.httpClient)
        },
        demoBoundaryFactory = ::demoProgram,
        equipmentBoundaryFactory = { scope ->
            if (scope.isDemo) {
                if (programWeightUnavailableVisualFixtures) {
                    DemoAbsentEquipmentBoundary
                } else {
                    DemoEquipmentBoundary()
                }
            } else {
                RealEquipmentBoundary(session.httpClient)
            }
        },
    )

    /** Server-backed Direct calibration owner for real and Demo account scopes. */
    val directCalibrationStore: DirectCalibrationStore = DirectCalibrationStore(
        realBoundaryFactory = { scope ->
            if (scope.isDemo) {
                // This guard, and the one for real scopes below, make each factory throw
                // IllegalStateException instead of mixing demo and server data.
                error("Demo direct calibration must not create a real boundary")
            }
            RealDirectCalibrationBoundary(session.httpClient)
        },
        demoBoundaryFactory = { scope ->
            if (!scope.isDemo) {
                // When no fixture scenario was configured, demo scopes start from
                // DemoDirectCalibrationScenario.SETUP.
                error("Real direct calibration scope must not create a demo boundary")
            }
            demoDirectCalibrationBoundaryFactory.forScope(
                scope,
                directCalibrationVisualFixture ?: DemoDirectCalibrationScenario.SETUP,
            )
        },
    )

    /** Demo legacy calibration boundaries, one per program scope. */
    private val demoLegacyCalibrationBoundaries =
        mutableMapOf<ProgramScope, DemoLegacyCalibrationBoundary>()
    /**
     * Legacy calibration needs two boundaries per scope: the calibration boundary and a program
     * boundary. Both are chosen from scope.programScope.isDemo.
     */
    val legacyCalibrationStore: LegacyCalibrationStore = LegacyCalibrationStore(
        boundaryFactory = { scope ->
            if (scope.programScope.isDemo) {
                // getOrPut runs under the map's monitor, so concurrent requests for the same
                // program scope get one shared demo boundary. The map is emptied in
                // invalidateDirectCalibration.
                synchronized(demoLegacyCalibrationBoundaries) {
                    demoLegacyCalibrationBoundaries.getOrPut(scope.programScope) {
                        DemoLegacyCalibrationBoundary(
                            scenario = legacyCalibrationVisualFixture,
                            fixtureReader = { fixture ->
                                demoFixtureReader("demo/legacy-calibration/$fixture.json")
                            },
                        )
                    }
                }
            } else {
                RealLegacyCalibrationBoundary(session.httpClient)
            }
        },
        programBoundaryFactory = { scope ->
            if (scope.programScope.isDemo) {
                // Demo scopes get an object that serves both the program dashboard and program
                // creation calls. It is built fresh on each request.
                demoLegacyProgramBoundary(scope.programScope)
            } else {
                RealProgramBoundary(session.httpClient)
            }
        },
    )
    // Set once the real legacy calibration capture store has been created.
    private var realLegacyCalibrationCaptureStoreCreated = false
    /**
     * The flag is set inside the initializer, before the store exists, so
     * invalidateDirectCalibration can check it and skip the invalidate call without forcing the
     * lazy store to be built.
     */
    private val realLegacyCalibrationCaptureStore by lazy {
        realLegacyCalibrationCaptureStoreCreated = true
        LegacyCalibrationCaptureStore().also { store: LegacyCalibrationCaptureStore ->
            invalidators.add(store)
            // This store publishes recovered captures the same way the direct calibration capture
            // store does, but through a LegacyCalibrationRecoveryApplier.
            store.attachBackgroundPublisher(
                capturePublicationScope,
                LegacyCalibrationRecoveryApplier(this@AppComposition)::invoke,
            )
        }
    }

    private val realHomeContextApi = RealHomeContextApi(session.httpClient)
    /**
     * One demo context API is built here and returned for every demo scope. Its fixtures come from
     * an asset reader over the given context.
     */
    private val demoHomeContextApi =
        DemoContextApi(
            fixtures = DemoContextFixtureAssetReader(context),
        )
    val homeContextStore: HomeContextStore = HomeContextStore(
        apiForScope = { scope ->
            if (scope.isDemo) demoHomeContextApi else realHomeContextApi
        },
    )
    private val realCalendarApi = RealCalendarApi(session.httpClient)
    /**
     * calendarStore and homeActivityStore are two separate stores over one RealCalendarApi. Each
     * holds its own state and is registered for invalidation on its own, and both raise an error
     * for demo scopes.
     */
    val calendarStore: CalendarStore =
        CalendarStore(
            apiForScope = { scope ->
                if (scope.isDemo) error("Demo calendar must not create a real API")
                realCalendarApi
            },
        )
    val homeActivityStore: CalendarStore =
        CalendarStore(
            apiForScope = { scope ->
                if (scope.isDemo) error("Demo calendar must not create a real API")
                realCalendarApi
            },
        )
    /**
     * Built with only a real API, so it has no demo branch here.
     */
    val weeklyStrengthStore = WeeklyStrengthStore(RealWeeklyStrengthApi(session.httpClient))
    /**
     * Every scope gets a new real history boundary. The demo branch reads demo/history/X.json for
     * a fixture X and always turns on calendar analysis.
     */
    val historyStore: HistoryStore = HistoryStore(
        realBoundaryForScope = { RealHistoryBoundary(session.httpClient) },
        demoBoundaryFactory = {
            DemoHistoryBoundary(
                fixtureReader = { fixture ->
                    context.applicationContext.assets.open(
                        "demo/history/$fixture.json",
                    ).bufferedReader().use { reader ->
                        reader.readText()
                    }
                },
                includeCalendarAnalysis = true,
            )
        },
    )
    /**
     * Drafts are kept under filesDir/measurement-drafts-v1. The same store is read by the outbox
     * retry below to bind, map and finish drafts.
     */
    val localMeasurementDraftStore: LocalMeasurementDraftStore = LocalMeasurementDraftStore(
        root = appContext.filesDir.toPath().resolve("measurement-drafts-v1"),
    )
    /**
     * Presentation data is kept under its own filesDir/measurement-presentation-v1 directory,
     * apart from the drafts.
     */
    private val measurementPresentationCache = MeasurementPresentationCache(
        root = appContext.filesDir.toPath().resolve("measurement-presentation-v1"),
    )
    /**
     * Demo boundaries come from demoMeasurementBoundaryCache, which
     * demoMeasurementRecordingController also reads. As a result, the demo store and the demo
     * recording controller work on the same boundary for a scope.
     */
    val measurementStore: MeasurementStore = MeasurementStore(
        realBoundaryFactory = { scope ->
            if (scope.isDemo) error("Demo measurement must not create a real boundary")
            RealMeasurementBoundary(session.httpClient)
        },
        demoBoundaryFactory = { scope ->
            if (!scope.isDemo) error("Real measurement scope must not create a demo boundary")
            demoMeasurementBoundaryCache.boundaryFor(
                scope = scope,
                visualFixtures = measurementVisualFixtures,
                readAsset = demoFixtureReader,
            )
        },
        localDrafts = localMeasurementDraftStore,
        presentationCache = measurementPresentationCache,
    )
    /**
     * The recording cache is built over measurementStore and is registered for invalidation next
     * to it in init.
     */
    private val demoMeasurementRecordingCache =
        DemoMeasurementRecordingCache(measurementStore)
    /**
     * The demo branch reads demo/progress/X.json for a fixture X through its own asset reader, not
     * through demoFixtureReader.
     */
    val progressStore = ProgressStore(
        realBoundaryFactory = { scope ->
            if (scope.isDemo) error("Demo progress must not create a real boundary")
            RealProgressBoundary(session.httpClient)
        },
        demoBoundaryFactory = {
            DemoProgressBoundary(
                reader = { fixture ->
                    context.applicationContext.assets.open(
                        "demo/progress/$fixture.json",
                    ).bufferedReader().use { reader -> reader.readText() }
                },
            )
        },
    )
    private val realProfileBoundary = RealProfileBoundary(session.httpClient)
    /**
     * Real scopes share one profile boundary, while each demo request gets a new
     * DemoProfileBoundary.
     */
    val profileStore = ProfileStore { scope ->
        if (scope.isDemo) DemoProfileBoundary() else realProfileBoundary
    }

    /**
     * Equipment picks its boundary the same way the program weight store does, except that there
     * is no absent-equipment fixture here.
     */
    val equipmentStore: EquipmentStore = EquipmentStore(
        boundaryForScope = { scope ->
            if (scope.isDemo) {
                DemoEquipmentBoundary()
            } else {
                RealEquipmentBoundary(session.httpClient)
            }
        },
    )
    /**
     * Signal preferences are persisted through Android-backed storage on the application context.
     */
    val signalPreferencesStore = SignalPreferencesStore(
        persistence = AndroidSignalPreferencePersistence(context.applicationContext),
    )
    val wearableNotificationsController =
        WearableNotificationsController(context.applicationContext)
    /**
     * Demo scopes cannot reach account deletion. Logout passes its generation to the session
     * store, so the session store decides which session the logout ends.
     */
    val accountActions = AccountActions(
        boundaryForScope = { scope ->
            if (scope.isDemo) error("Demo account must not create a real deletion boundary")
            RealAccountDeletionBoundary(session.httpClient)
        },
        logout = { generation -> session.sessionStore.logout(generation) },
    )
    /**
     * The coordinator ties the session, verified identity, athlete APIs and home stores together.
     * Its resolvedScope is what canAcquireRealSensors and the capture registry read.
     */
    val homeCoordinator = AuthenticatedHomeCoordinator(
        sessions = session.sessionStore,
        verifiedIdentity = session.verifiedIdentity,
        athleteStore = athleteStore,
        realAthletes = realAthleteApi,
        demoAthletes = demoAthleteApi,
        homeStore = homeStore,
        homeContextStore = homeContextStore,
    )

    /**
     * These registrations happen after every eager field above is set. The lazy stores are absent
     * here because they add themselves to the group when they are first built.
     */
    init {
        invalidators.add(athleteStore)
        invalidators.add(demoGoalState)
        invalidators.add(homeStore)
        invalidators.add(goalStore)
        invalidators.add(programStore)
        invalidators.add(programCompletionStore)
        invalidators.add(programWeightStore)
        invalidators.add(programCreationStore)
        // Each generation change clears direct and legacy calibration state and the demo boundary
        // caches. It then re-arms the fixture-pending flag, so a fixture run starts again from no
        // program.
        invalidators.add(
            object : ScopeInvalidator {
                override fun invalidateForSessionGeneration(generation: Long) {
                    invalidateDirectCalibration()
                    directCalibrationFixtureProgramPending.value =
                        directCalibrationVisualFixture != null
                }
            },
        )
        invalidators.add(homeContextStore)
        invalidators.add(calendarStore)
        invalidators.add(homeActivityStore)
        invalidators.add(weeklyStrengthStore)
        invalidators.add(historyStore)
        invalidators.add(measurementStore)
        invalidators.add(demoMeasurementBoundaryCache)
        invalidators.add(demoMeasurementRecordingCache)
        invalidators.add(progressStore)
        invalidators.add(profileStore)
        invalidators.add(equipmentStore)
        invalidators.add(signalPreferencesStore)
        invalidators.add(wearableNotificationsController)
        invalidators.add(accountActions)
        invalidators.add(homeCoordinator)
        // The runtime is read under the composition monitor and invalidated outside it. Before the
        // first acquire the field is null, so nothing is called.
        invalidators.add(
            object : ScopeInvalidator {
                override fun invalidateForSessionGeneration(generation: Long) {
                    synchronized(this@AppComposition) { realSensorsRuntime }
                        ?.invalidateForSessionGeneration(generation)
                }
            },
        )
    }

    /**
     * Backed by Compose state, so UI that reads this property recomposes when the pending flag
     * changes.
     */
    val directCalibrationVisualFixtureActive: Boolean
        get() = directCalibrationFixtureProgramPending.value

    /**
     * The suspend authority check runs before the monitor is taken. The runtime is then created or
     * reused under the monitor, and acquire runs outside it so the lock is not held across
     * suspension. The return inside synchronized leaves the whole method because synchronized is
     * inline.
     */
    suspend fun acquireRealSensorsFeature(expected: SensorsScope): RealSensorsFeature? {
        if (!canAcquireRealSensors(expected)) return null
        val runtime = synchronized(this) {
            // A closed composition hands out no runtime.
            if (compositionDestroyed) return null
            realSensorsRuntime ?: RealSensorsRuntime(
                appContext = appContext,
                sessions = session.sessionStore,
                homeCoordinator = homeCoordinator,
                httpClient = session.httpClient,
                captureRegistry = captureRegistry,
                observability = observability,
            ).also { created -> realSensorsRuntime = created }
        }
        return runtime.acquire(expected)
    }

    /** Acquires the real capture feature after the same authority checks. */
    suspend fun acquireRealCaptureFeature(expected: SensorsScope): RealCaptureFeature? {
        if (!canAcquireRealSensors(expected)) return null
        val runtime = synchronized(this) {
            if (compositionDestroyed) return null
            realSensorsRuntime ?: RealSensorsRuntime(
                appContext = appContext,
                sessions = session.sessionStore,
                homeCoordinator = homeCoordinator,
                httpClient = session.httpClient,
                captureRegistry = captureRegistry,
                observability = observability,
            ).also { created -> realSensorsRuntime = created }
        }
        return runtime.acquireCapture(expected)
    }

    /** Acquires the real rep-max feature after the same authority checks. */
    suspend fun acquireRealRepMaxFeature(expected: SensorsScope): RealRepMaxFeature? {
        if (!canAcquireRealSensors(expected)) return null
        val runtime = synchronized(this) {
            if (compositionDestroyed) return null
            realSensorsRuntime ?: RealSensorsRuntime(
                appContext = appContext,
                sessions = session.sessionStore,
                homeCoordinator = homeCoordinator,
                httpClient = session.httpClient,
                captureRegistry = captureRegistry,
                observability = observability,
            ).also { created -> realSensorsRuntime = created }
        }
        return runtime.acquireRepMax(expected)
    }

    /** Marks the composition destroyed and closes the real sensors runtime, once. */
    fun closeRealSensorsRuntime() {
        // The flag is set under the monitor, and close runs after the lock is released. A second
        // call returns before reaching close, and close is skipped when no runtime was ever
        // created.
        val runtime = synchronized(this) {
            if (compositionDestroyed) return
            compositionDestroyed = true
            realSensorsRuntime
        }
        runtime?.close()
    }

    /**
     * Like the lease helpers below, this returns null when no runtime exists yet and Unit after
     * forwarding the call.
     */
    fun onActivityResumed(): Unit? =
        synchronized(this) { realSensorsRuntime }?.onActivityResumed()

    /**
     * This never creates a runtime. It returns null unless an earlier acquire has built one.
     */
    fun existingSensorConnectionState(
        expected: SensorsScope,
    ): StateFlow<SensorsControllerState>? =
        synchronized(this) { realSensorsRuntime }?.existingConnectionState(expected)

    fun releaseWorkoutSensors(expected: SensorsScope): Unit? =
        synchronized(this) { realSensorsRuntime }?.releaseWorkoutLease(expected)

    fun activateWorkoutSensors(expected: SensorsScope): Unit? =
        synchronized(this) { realSensorsRuntime }?.activateWorkoutLease(expected)

    fun enterSensorsManagement(expected: SensorsScope): Unit? =
        synchronized(this) { realSensorsRuntime }?.enterManagementLease(expected)

    fun leaveSensorsManagement(expected: SensorsScope): Unit? =
        synchronized(this) { realSensorsRuntime }?.leaveManagementLease(expected)

    /** Acquires capture recovery for a real measurement scope after the sensors authority checks. */
    suspend fun acquireCaptureRecovery(scope: MeasurementScope): CaptureRecoveryFeature? {
        if (scope.isDemo) return null
        val expected = SensorsScope(
            accountId = scope.accountId,
            athleteId = scope.athleteId,
            sessionGeneration = scope.generation,
        )
        if (!canAcquireRealSensors(expected)) return null
        return CaptureRecoveryFeature(
            owner = CaptureOwner(
                accountId = scope.accountId,
                athleteId = scope.athleteId,
                mode = CaptureMode.REAL,
            ),
            registry = captureRegistry,
        )
    }

    /** Resume/start command: queues retained drafts and delivers pending captures. */
    suspend fun retryMeasurementOutbox(
        scope: MeasurementScope,
        trigger: MeasurementOutboxTrigger = MeasurementOutboxTrigger.AUTOMATIC,
    ): Boolean = recoverMeasurementOutboxAttempt(
        scope = scope,
        publishLocalRecovery = MeasurementRecoveryNoter(measurementStore),
        attempt = {
            measurementOutboxMutex.withLock {
                retryMeasurementOutboxLocked(scope, trigger)
            }
        },
    ) ?: false

    /**
     * The steps run in a fixed order: gate on session and identity, queue retained drafts, retry
     * pending deliveries, finish complete drafts, then tell the store what changed. The result is
     * true when any step made progress.
     */
    private suspend fun retryMeasurementOutboxLocked(
        scope: MeasurementScope,
        trigger: MeasurementOutboxTrigger,
    ): Boolean {
        // Both the persisted snapshot and the cached verified identity are compared against the
        // caller's account, athlete and generation. Any mismatch stops the pass with false before
        // any disk or network work.
        val snapshot = session.sessionStore.snapshot()
        val verifiedIdentity = session.verifiedIdentity.cachedVerifiedIdentity()
        if (!mayDrainPrivateCaptureOutbox(
                state = session.sessionStore.state.value,
                hasPersistedToken = snapshot.bearerTokenOrNull() != null,
                snapshotGeneration = snapshot.generation,
                verified = verifiedIdentity,
                accountId = scope.accountId,
                athleteId = scope.athleteId,
                generation = scope.generation,
            )
        ) {
            return false
        }
        // Repeats the sensors authority check, including the match against the current non-demo
        // Home scope.
        val captureRecovery = acquireCaptureRecovery(scope) ?: return false

        // Queue retained draft sessions first, then retry pending capture deliveries.
        val realBoundary = RealMeasurementBoundary(session.httpClient)
        // The binder uses a new real measurement boundary and the capture recovery adapter to turn
        // retained drafts into queued server sessions.
        val binder = LocalMeasurementDraftBinder(
            drafts = localMeasurementDraftStore,
            boundary = realBoundary,
            recovery = captureRecovery.asLocalMeasurementCaptureRecovery(),
        )
        // The outcomes are kept only to decide the return value. One outcome is enough to report
        // progress even if nothing is delivered later.
        val immediateOutcomes = binder.bindAndQueueAll(scope, trigger)
        // Builds a map from client session id to server measurement session id, read after binding
        // so newly bound drafts are included. Drafts that still have no server id are left out.
        val idMap = localMeasurementDraftStore.all(scope)
            .mapNotNull { draft -> draft.measurementSessionId?.let { id -> draft.clientSessionId to id } }
            .toMap()
        var delivered = false
        // Queued ids join this immutable pass; a set contributed between attempts waits for the next.
        val deliveries = captureRecovery.pendingMeasurementDeliveries()
            .filter { it.phase != CapturePhase.TERMINAL_ATTENTION }
        // Deliveries in TERMINAL_ATTENTION are skipped. For example, with three sets where the
        // first succeeds and the second gets 403, the method returns true and the third set is not
        // tried; the finish step and noteOutboxChanged are skipped as well.
        deliveries
            .map { delivery -> delivery.context.clientSetId }
            .forEach { clientSetId ->
                try {
                    captureRecovery.retryMeasurementDelivery(clientSetId)
                    delivered = true
                } catch (
                    @Suppress("TooGenericExceptionCaught") rejected: ApiException,
                ) {
                    // 401/403 ends this pass.
                    if ((rejected.error as? ApiError.ClientRejection)?.statusCode?.let {
                            // Only a ClientRejection carrying 401 or 403 matches. Any other
                            // ApiException gives null or false here, and the loop moves on to the
                            // next set.
                            it == 401 || it == 403
                        } == true
                    ) {
                        return delivered
                    }
                } catch (
                    @Suppress("TooGenericExceptionCaught") rejected: IllegalArgumentException,
                ) {
                    // Skip this set and continue with the rest.
                }
            }

        // Finish drafts whose sets are all delivered, unless a pending capture still owns the finish.
        localMeasurementDraftStore.all(scope).forEach { draft ->
            val sessionId = draft.measurementSessionId ?: return@forEach
            // A draft is finished only after finish was requested and all of its client set ids
            // have been cleared. Drafts without a server session id were already skipped.
            if (!draft.finishRequested || draft.clientSetIds.isNotEmpty()) return@forEach
            // When a pending delivery's contextId matches the session id, the capture path still
            // owns the finish, so this pass leaves that draft alone.
            val captureOwnsFinish = captureRecovery.pendingMeasurementDeliveries().any { delivery ->
                delivery.context.contextId.toString() == sessionId
            }
            // The finisher gets its own pending-capture check over the delivery list, and its true
            // result counts as delivered.
            if (!captureOwnsFinish && LocalMeasurementFinisher(
                    drafts = localMeasurementDraftStore,
                    boundary = realBoundary,
                    hasPendingCapture = { finishSessionId ->
                        hasMatchingMeasurementDelivery(captureRecovery, finishSessionId)
                    },
                ).finish(
                    scope = scope,
                    draft = draft,
                    trigger = trigger,
                )
            ) {
                delivered = true
            }
        }
        // Runs on every pass that reaches this point, even when nothing was delivered. It passes
        // the client-to-server id map and the set of server ids.
        measurementStore.noteOutboxChanged(scope, idMap, idMap.values.toSet())
        // Examples: no deliveries and no immediate outcomes give false, and one finished draft
        // gives true.
        return delivered || immediateOutcomes.isNotEmpty()
    }

    // Real sensors need a private capture owner and a matching, current, non-demo Home scope.
    @Suppress("ReturnCount")
    private suspend fun canAcquireRealSensors(expected: SensorsScope): Boolean {
        // Two layers must both pass. The session and identity must allow private capture for this
        // account, athlete and generation, and the coordinator's resolved Home scope must be
        // non-demo, match all three fields, and still be current.
        val snapshot = session.sessionStore.snapshot()
        val verifiedIdentity = session.verifiedIdentity.cachedVerifiedIdentity()
        if (!mayAccessPrivateCaptureOwner(
                state = session.sessionStore.state.value,
                hasPersistedToken = snapshot.bearerTokenOrNull() != null,
                snapshotGeneration = snapshot.generation,
                verified = verifiedIdentity,
                accountId = expected.accountId,
                athleteId = expected.athleteId,
                generation = expected.sessionGeneration,
            )
        ) {
            return false
        }
        // There is no resolved Home scope before the coordinator has one, so this returns false
        // instead of granting access.
        val home = homeCoordinator.resolvedScope.value ?: return false
        return !home.isDemo &&
            home.accountId == expected.accountId &&
            home.athleteId == expected.athleteId &&
            home.sessionGeneration == expected.sessionGeneration &&
            session.sessionStore.isCurrent(expected.sessionGeneration)
    }

    /**
     * Clears the direct and legacy calibration stores and both demo boundary caches. The legacy
     * capture store is invalidated only if it was already built, so this call never creates it.
     */
    fun invalidateDirectCalibration() {
        directCalibrationStore.invalidate()
        demoDirectCalibrationBoundaryFactory.clear()
        legacyCalibrationStore.invalidate()
        synchronized(demoLegacyCalibrationBoundaries) {
            demoLegacyCalibrationBoundaries.clear()
        }
        if (realLegacyCalibrationCaptureStoreCreated) {
            realLegacyCalibrationCaptureStore.invalidate()
        }
    }

    /**
     * Maps the Home scope's sessionGeneration onto the demo state's generation field, keeping
     * isDemo as given.
     */
    private fun demoScope(scope: HomeStore.Scope): DemoGoalState.Scope =
        DemoGoalState.Scope(
            accountId = scope.accountId,
            athleteId = scope.athleteId,
            generation = scope.sessionGeneration,
            isDemo = scope.isDemo,
        )

    private fun demoHome(scope: HomeStore.Scope) =
        DemoHomeApi(
            state = demoGoalState,
            scope = demoScope(scope),
            readFixture = demoFixtureReader,
        )

    /**
     * Builds a demo program boundary over a lease on demoGoalState, so program, goal and home demo
     * reads share one state per account, athlete and generation. Every fixture is decoded with the
     * strict decoder.
     */
    internal fun demoProgram(scope: ProgramScope): DemoProgramBoundary {
        if (!scope.isDemo) error("Real program scope must not create a demo boundary")
        val demoScope = DemoGoalState.Scope(
            accountId = scope.accountId,
            athleteId = scope.athleteId,
            generation = scope.generation,
            isDemo = true,
        )
        // Builds a new DemoHomeApi on each call, so the dashboard is read again each time the
        // lambda runs.
        val readDashboard = { DemoHomeApi(demoGoalState, demoScope, demoFixtureReader).initialDashboard() }
        val fixtureScope = demoGoalState.lease(demoScope)
        // The weight fixture file follows the weight-unavailable flag, with the caller's session
        // id written into it. The advance fixture takes the request's current session id as
        // previousSessionId. The finish fixture exists only when completion fixtures are on.
        return DemoProgramBoundary(
            scope = scope,
            lease = fixtureScope,
            dashboard = readDashboard,
            executionFixture = { _ ->
                demoProgramJson.decodeFromString(
                    SoloVbtSessionExecutionRead.serializer(),
                    demoFixtureReader("demo/program/execution-start.json"),
                )
            },
            weightRecommendationFixture = { sessionId ->
                demoProgramJson.decodeFromString(
                    SoloWeightRecommendationRead.serializer(),
                    demoFixtureReader(
                        if (programWeightUnavailableVisualFixtures) {
                            "demo/program/weight-recommendation-equipment-not-set.json"
                        } else {
                            "demo/program/weight-recommendation-ready.json"
                        },
                    ),
                ).copy(trainingSessionId = sessionId)
            },
            visualFinishFixture = if (programCompletionVisualFixtures) {
                { sessionId ->
                    val template = demoProgramJson.decodeFromString(
                        SoloVbtSessionFinishRead.serializer(),
                        demoFixtureReader("demo/program/finish.json"),
                    )
                    // Throws IllegalArgumentException when the leased state has no active program.
                    // Otherwise its session ordinal, total and goal replace the template's values.
                    val program = requireNotNull(fixtureScope.activeProgram(readDashboard))
                    template.copy(
                        trainingSessionId = sessionId,
                        summary = template.summary.copy(
                            trainingSessionId = sessionId,
                            programSessionOrdinal = program.session.ordinal,
                            programSessionTotal = program.session.total,
                            goal = program.goal,
                        ),
                    )
                }
            } else {
                null
            },
            advanceFixture = { request ->
                demoProgramJson.decodeFromString(
                    SoloVbtProgramAdvanceRead.serializer(),
                    demoFixtureReader("demo/program/advance.json"),
                ).copy(previousSessionId = request.currentSessionId)
            },
        )
    }

    /**
     * Decodes the unavailable dashboard asset with the strict decoder. Creation boundaries use it
     * as the no-program dashboard.
     */
    internal fun demoUnavailableDashboard(): SoloVbtDashboardRead =
        demoProgramJson.decodeFromString(
            SoloVbtDashboardRead.serializer(),
            demoFixtureReader("home-demo/vbt_dashboard/unavailable.json"),
        )

    /**
     * Rejects real scopes and takes its own lease on demoGoalState, matched to the same scope
     * fields that demoProgram uses.
     */
    internal fun demoProgramCreation(
        scope: ProgramScope,
    ): DemoProgramCreationBoundary {
        if (!scope.isDemo) {
            error("Real program creation must not create a demo boundary")
        }
        val demoScope = DemoGoalState.Scope(
            accountId = scope.accountId,
            athleteId = scope.athleteId,
            generation = scope.generation,
            isDemo = true,
        )
        val fixtureScope = demoGoalState.lease(demoScope)
        return DemoProgramCreationBoundary(
            scope = scope,
            lease = fixtureScope,
            unavailableDashboard = ::demoUnavailableDashboard,
            availableDashboard = {
                DemoHomeApi(demoGoalState, demoScope, demoFixtureReader)
                    .initialDashboard()
            },
        )
    }

    /**
     * Combines the demo Program dashboard with the demo Program creation surface.
     */
    private fun demoLegacyProgramBoundary(
        scope: ProgramScope,
    ): ProgramBoundary {
        // Each call builds a new dashboard boundary and a new creation boundary, each holding its
        // own lease for the same demo scope.
        val dashboard = demoProgram(scope)
        val creation = demoProgramCreation(scope)
        // Kotlin interface delegation sends ProgramBoundary calls to dashboard and
        // ProgramCreationBoundary calls to creation.
        return object : ProgramBoundary by dashboard, ProgramCreationBoundary by creation {}
    }

    /**
     * While a direct calibration fixture is pending, a demo scope first has its state set to no
     * program, once, through a new creation boundary. Real scopes and runs without a fixture only
     * get the creation scope returned.
     */
    fun beginProgramCreation(
        scope: ProgramScope,
        completedRun: DirectCalibrationRead?,
    ): ProgramCreationScope {
        if (directCalibrationFixtureProgramPending.value && scope.isDemo) {
            demoProgramCreation(scope).initializeNoProgramOnce()
        }
        return ProgramCreationScope(
            programScope = scope,
            completedDirectRun = completedRun,
        )
    }

    /**
     * After this call, directCalibrationVisualFixtureActive reads false until the next
     * session-generation invalidation re-arms it.
     */
    fun markDirectCalibrationFixtureProgramCreated() {
        directCalibrationFixtureProgramPending.value = false
    }

    /**
     * A null or demo scope gives null. Any real scope gets the same lazily built store, and the
     * first such call builds it and registers it for invalidation.
     */
    fun programExecutionStore(scope: ProgramScope?): ProgramExecutionStore? =
        scope?.takeIf { it.isDemo == false }?.let { realProgramExecutionStore }

    /**
     * Real scopes only; demo and missing scopes get no store.
     */
    fun freeSetStore(scope: ProgramScope?): FreeSetStore? =
        scope?.takeIf { it.isDemo == false }?.let { realFreeSetStore }

    /**
     * Demo scopes get null. Each real call builds a new free-set boundary and passes the athlete,
     * load and generation straight to it.
     */
    suspend fun resolveEquipmentLayout(
        scope: ProgramScope,
        loadKg: BigDecimal,
    ): EquipmentResolveRead? =
        if (scope.isDemo) {
            null
        } else {
            RealFreeSetBoundary(session.httpClient).resolveEquipment(
                athleteId = scope.athleteId,
                requestedLoadKg = loadKg,
                generation = scope.generation,
            )
        }

    /**
     * Follows the same real-only, build-on-first-use rule as programExecutionStore, and the two
     * capture store getters below do too.
     */
    fun warmupLadderStore(scope: ProgramScope?): WarmupLadderStore? =
        scope?.takeIf { it.isDemo == false }?.let { realWarmupLadderStore }

    fun directCalibrationCaptureStore(scope: ProgramScope?): DirectCalibrationCaptureStore? =
        scope?.takeIf { it.isDemo == false }?.let { realDirectCalibrationCaptureStore }

    /**
     * The first real call also sets realLegacyCalibrationCaptureStoreCreated, because that flag is
     * set inside the lazy initializer.
     */
    fun legacyCalibrationCaptureStore(scope: ProgramScope?): LegacyCalibrationCaptureStore? =
        scope?.takeIf { it.isDemo == false }?.let { realLegacyCalibrationCaptureStore }

    /** True when a legacy calibration visual fixture is set. */
    val legacyCalibrationVisualFixtureActive: Boolean
        get() = legacyCalibrationVisualFixture != null

    /**
     * Demo scopes share the cached demo measurement boundary.
     */
    fun demoMeasurementRecordingController(
        scope: MeasurementScope?,
    ): DemoMeasurementRecordingController? =
        scope?.takeIf { it.isDemo }?.let { demoScope ->
            demoMeasurementRecordingCache.controllerFor(demoScope) {
                // The boundary lambda reads the same cache as measurementStore's demo factory, so
                // the controller and the store share one demo boundary for each scope.
                demoMeasurementBoundaryCache.boundaryFor(demoScope, measurementVisualFixtures, demoFixtureReader)
            }
        }
}
