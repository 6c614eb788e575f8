/*
 * Keeps at most one live bundle of sensors, capture and rep-max features, bound to a single
 * SensorsScope, and rebuilds or drops it when the session or the resolved home scope stops
 * matching. Callers enter through acquire, acquireCapture and acquireRepMax. These serialize on a
 * coroutine mutex, check authorization against the session store and home coordinator, tear down
 * any stale bundle under a plain lock, bump an epoch and install a new bundle only if no teardown
 * happened meanwhile. Lease calls feed WorkoutActivityLease events and turn its actions into wake
 * or idle-disconnect calls on the installed sensors feature. invalidateRuntime and close share the
 * same teardown, and close also marks the runtime destroyed and cancels its coroutine scope.
 */
package com.renrerel.aigym.core.app

import android.content.Context
import com.renrerel.aigym.core.ble.AndroidWt901BleAdapter
import com.renrerel.aigym.core.capture.CaptureDeliveryRegistry
import com.renrerel.aigym.core.capture.CaptureSessionScopeProvider
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.capture.ResolvedCaptureScopeProvider
import com.renrerel.aigym.core.network.HttpApiClient
import com.renrerel.aigym.core.observability.ClientObservability
import com.renrerel.aigym.core.session.ScopeInvalidator
import com.renrerel.aigym.core.session.SessionStore
import com.renrerel.aigym.feature.home.presentation.AuthenticatedHomeCoordinator
import com.renrerel.aigym.feature.progress.repmax.RealRepMaxBoundary
import com.renrerel.aigym.feature.progress.repmax.RealRepMaxFeature
import com.renrerel.aigym.feature.sensors.AndroidBlePermissionGate
import com.renrerel.aigym.feature.sensors.AndroidPrivateSensorSelectionStorage
import com.renrerel.aigym.feature.sensors.AndroidPrivateVerifiedSensorBindingCache
import com.renrerel.aigym.feature.sensors.RealSensorsBoundary
import com.renrerel.aigym.feature.sensors.RealSensorsFeature
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.sensors.SensorsStore
import com.renrerel.aigym.feature.sensors.toSensorsScopeOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RealSensorsRuntime(
    private val appContext: Context,
    private val sessions: SessionStore,
    private val homeCoordinator: AuthenticatedHomeCoordinator,
    private val httpClient: HttpApiClient,
    private val captureRegistry: CaptureDeliveryRegistry,
    private val observability: ClientObservability
) : ScopeInvalidator, AutoCloseable {
    /**
     * The mutex serializes whole acquire sequences across suspension points, while lock guards the
     * fields for short, non-suspending reads and writes used by every method.
     */
    private val acquisition = Mutex()
    private val runtimeJob = SupervisorJob()
    /**
     * Main.immediate runs launched lease work and collectors on the main thread, without a
     * redispatch when already there.
     */
    private val runtimeScope = CoroutineScope(runtimeJob + Dispatchers.Main.immediate)
    internal val activityLease = WorkoutActivityLease()
    private val lock = Any()
    /**
     * Bumped on every teardown; acquire remembers the value after its own teardown and installs
     * only if it is unchanged, so an invalidate or close during createBundle makes the new bundle
     * be discarded.
     */
    private var epoch = 0L
    private var destroyed = false
    private var feature: RealSensorsFeature? = null
    private var captureFeature: RealCaptureFeature? = null
    private var repMaxFeature: RealRepMaxFeature? = null
    private var captureLeaseCollector: Job? = null
    internal var featureScope: SensorsScope? = null

    init {
        // Drops the live runtime once the resolved home scope no longer matches it.
        runtimeScope.launch {
            homeCoordinator.resolvedScope.collect { resolved ->
                val current = synchronized(lock) { featureScope }
                // With nothing installed there is nothing to drop; a null resolved scope also
                // counts as a mismatch and invalidates.
                if (current != null && resolved?.toSensorsScopeOrNull() != current) invalidateRuntime()
            }
        }
    }

    /**
     * Non-suspending check: returns the live connection state only for a bundle installed for
     * exactly this scope whose capture still reports current, otherwise null so the caller must
     * acquire.
     */
    fun existingConnectionState(expected: SensorsScope): StateFlow<SensorsControllerState>? = synchronized(lock) {
        val current = feature
        val capture = captureFeature
        val captureCurrent = capture?.isCurrent?.value
        if (destroyed || current == null || featureScope != expected || captureCurrent != true) null
        else current.connectionState
    }

    suspend fun acquire(expected: SensorsScope): RealSensorsFeature? = acquisition.withLock {
        // close cancels the scope, so after close this job is inactive and no bundle is built.
        if (!runtimeJob.isActive) return@withLock null
        val existing = synchronized(lock) {
            if (destroyed) return@withLock null
            feature?.takeIf { featureScope == expected && captureFeature?.isCurrent?.value == true }
        }
        if (existing != null) {
            // An installed bundle is reused only if its controller is Open and the session still
            // authorizes the scope; otherwise it is torn down and rebuilt below.
            val open = existing.connectionState.value is SensorsControllerState.Open
            if (open && isAuthorized(expected)) return@withLock existing
            invalidateRuntime()
        }
        if (!isAuthorized(expected)) return@withLock null
        // Tear down whatever is left and start a new epoch for the replacement bundle.
        val (stale, staleRepMax, before) = synchronized(lock) {
            if (destroyed) return@withLock null
            val oldSensors = feature
            val oldCapture = captureFeature
            val oldRepMax = repMaxFeature
            feature = null
            captureFeature = null
            repMaxFeature = null
            featureScope = null
            captureLeaseCollector?.cancel()
            captureLeaseCollector = null
            activityLease.reset()
            epoch++
            Triple(RuntimeBundle(oldSensors, oldCapture), oldRepMax, epoch)
        }
        // Closed outside the lock in dependency order: rep-max wraps capture and capture wraps
        // sensors, so dependents go first.
        staleRepMax?.close()
        stale.capture?.close()
        stale.sensors?.close()
        // Authorization is rechecked after each suspension because the session or resolved scope
        // may change while closing or building.
        if (!isAuthorized(expected)) return@withLock null
        var installed = false
        var bundle: RuntimeBundle? = null
        try {
            if (!runtimeJob.isActive) return@withLock null
            bundle = createBundle(expected) ?: return@withLock null
            if (!isAuthorized(expected)) return@withLock null
            val candidate = requireNotNull(bundle)
            val installedSensors = synchronized(lock) {
                // Any close, invalidate or concurrent install since teardown fails this check and
                // the candidate is left for the finally block.
                if (!destroyed && runtimeJob.isActive && epoch == before && feature == null && featureScope == null) {
                    feature = candidate.sensors
                    captureFeature = candidate.capture
                    featureScope = expected
                    installed = true
                    candidate.sensors
                } else null
            }
            // The lease collector is started only for a bundle that actually became the runtime's
            // own.
            if (installedSensors != null) observeCaptureLease(expected, candidate.capture)
            installedSensors
        } finally {
            // On early return, thrown error or lost install race the candidate is owned by nobody,
            // so it is closed here; installed bundles are closed later by teardown.
            if (!installed) {
                bundle?.capture?.close()
                bundle?.sensors?.close()
            }
        }
    }

    suspend fun acquireCapture(expected: SensorsScope): RealCaptureFeature? {
        acquire(expected) ?: return null
        // acquire releases the mutex before returning, so the scope and capture are checked again
        // under it in case another caller replaced the bundle in between.
        return acquisition.withLock {
            if (!isAuthorized(expected)) null else synchronized(lock) {
                captureFeature?.takeIf { featureScope == expected && it.isCurrent.value }
            }
        }
    }

    fun enterManagementLease(expected: SensorsScope) {
        // Lease calls are fire-and-forget; the action is applied only if a bundle is still
        // installed for expected when the coroutine runs.
        runtimeScope.launch { applyLeaseAction(expected, activityLease.managementOpened()) }
    }

    fun leaveManagementLease(expected: SensorsScope) {
        runtimeScope.launch { applyLeaseAction(expected, activityLease.managementClosed()) }
    }

    fun activateWorkoutLease(expected: SensorsScope) {
        runtimeScope.launch { applyLeaseAction(expected, activityLease.workoutStarted()) }
    }

    fun onActivityResumed() {
        runtimeScope.launch {
            // Resume applies to whatever scope is installed and does nothing when none is.
            val current = synchronized(lock) { featureScope } ?: return@launch
            applyLeaseAction(current, activityLease.resumed())
        }
    }

    fun releaseWorkoutLease(expected: SensorsScope) {
        runtimeScope.launch { applyLeaseAction(expected, activityLease.workoutFinished()) }
    }

    suspend fun acquireRepMax(expected: SensorsScope): RealRepMaxFeature? {
        val capture = acquireCapture(expected) ?: return null
        // The attempt holds the workout lease, so the bound pair wakes for its set.
        activateWorkoutLease(expected)
        return acquisition.withLock {
            if (!isAuthorized(expected)) return@withLock null
            synchronized(lock) {
                // The identity check makes sure rep-max is bound to the same capture instance
                // acquireCapture returned, not one swapped in since.
                if (destroyed || featureScope != expected || captureFeature !== capture) return@withLock null
                // An existing rep-max feature is reused; if create returns null nothing is stored
                // and null is returned.
                repMaxFeature?.takeIf { featureScope == expected }
                    ?: RealRepMaxFeature.create(
                        expected,
                        capture,
                        RealRepMaxBoundary(httpClient)
                    )?.also {
                        repMaxFeature = it
                    }
            }
        }
    }

    override fun invalidateForSessionGeneration(generation: Long) {
        // The generation value is ignored; any session generation change drops the whole bundle.
        invalidateRuntime()
    }

    override fun close() {
        val oldSensors: RealSensorsFeature?
        val oldCapture: RealCaptureFeature?
        synchronized(lock) {
            // Repeat calls return at once, so teardown and scope cancellation happen a single
            // time.
            if (destroyed) return
            destroyed = true
            epoch++
            oldSensors = feature
            oldCapture = captureFeature
            val oldRepMax = repMaxFeature
            feature = null
            captureFeature = null
            repMaxFeature = null
            featureScope = null
            captureLeaseCollector?.cancel()
            captureLeaseCollector = null
            activityLease.reset()
            // Unlike acquire, rep-max is closed while still holding the lock.
            oldRepMax?.close()
        }
        oldCapture?.close()
        oldSensors?.close()
        // Cancelling the scope also stops the resolved-scope collector and any launched lease
        // work.
        runtimeScope.cancel()
    }

    internal fun invalidateRuntime() {
        val oldSensors: RealSensorsFeature?
        val oldCapture: RealCaptureFeature?
        synchronized(lock) {
            // destroyed stays false, so a later acquire can build a fresh bundle.
            epoch++
            oldSensors = feature
            oldCapture = captureFeature
            val oldRepMax = repMaxFeature
            feature = null
            captureFeature = null
            repMaxFeature = null
            featureScope = null
            captureLeaseCollector?.cancel()
            captureLeaseCollector = null
            activityLease.reset()
            oldRepMax?.close()
        }
        oldCapture?.close()
        oldSensors?.close()
    }

    private suspend fun isAuthorized(expected: SensorsScope): Boolean {
        val generation = sessions.snapshot()
        // Demo sessions, missing bearer tokens and a generation other than the scope's all fail
        // before the owner and scope checks.
        if (generation.isDemo || generation.bearerTokenOrNull() == null ||
            generation.generation != expected.sessionGeneration
        ) return false
        if (!mayAccessPrivateCaptureOwner(sessions.state.value, true, generation.generation, sessions.cachedVerifiedIdentity(), expected.accountId, expected.athleteId, expected.sessionGeneration)) return false
        if (!sessions.isCurrent(expected.sessionGeneration)) return false
        // The installed scope must still equal what the home coordinator resolves now, and the
        // generation must still be current.
        return homeCoordinator.resolvedScope.value?.toSensorsScopeOrNull() == expected &&
            sessions.isCurrent(expected.sessionGeneration)
    }

    private suspend fun createBundle(expected: SensorsScope): RuntimeBundle? {
        if (!runtimeJob.isActive) return null
        // The capture scope provider reads the home coordinator's resolved scope at each call
        // rather than capturing it now.
        val resolved = CaptureSessionScopeProvider(
            sessions,
            object : ResolvedCaptureScopeProvider {
                override suspend fun current(): AuthenticatedHomeCoordinator.ResolvedScope? = homeCoordinator.resolvedScope.value
            },
            true
        )
        val store = SensorsStore(
            RealSensorsBoundary(httpClient),
            AndroidPrivateSensorSelectionStorage(appContext),
            AndroidPrivateVerifiedSensorBindingCache(appContext)
        ).apply {
            // The store is configured for the scope and its verified lease restored before the
            // sensors feature is created over it.
            configure(expected)
            restoreVerifiedLease(expected)
        }
        val sensors = RealSensorsFeature.create(
            expected,
            runtimeScope,
            resolved,
            { store },
            { AndroidWt901BleAdapter(appContext, AndroidBlePermissionGate(appContext)) {} },
            { count -> observability.sensorDiscoveryExcess(expected.sessionGeneration, count) }
        ) ?: return null
        // If capture creation throws or returns null the sensors feature is closed here, so no
        // half-built bundle outlives this call.
        val capture = try {
            RealCaptureFeature.create(sensors, resolved, captureRegistry, runtimeScope)
        } catch (e: Throwable) {
            sensors.close()
            throw e
        }
        if (capture == null) {
            sensors.close()
            return null
        }
        return RuntimeBundle(sensors, capture)
    }

    private fun observeCaptureLease(expected: SensorsScope, capture: RealCaptureFeature?) {
        // Any collector from an earlier bundle is cancelled so only one stream drives the lease.
        captureLeaseCollector?.cancel()
        if (capture == null) return
        captureLeaseCollector = runtimeScope.launch {
            // A capture or its delivery holds the pair on its own; its end does not close the
            // workout around it.
            capture.captureLeaseOwned.collect { owned ->
                applyLeaseAction(expected, activityLease.captureOrDeliveryChanged(owned))
            }
        }
    }

    /**
     * Actions for a scope that is no longer installed, or after close, are dropped; a null action
     * changes nothing.
     */
    internal suspend fun applyLeaseAction(expected: SensorsScope, action: WorkoutActivityLease.Action?) {
        val currentFeature = synchronized(lock) {
            feature?.takeIf { featureScope == expected && !destroyed }
        } ?: return
        when (action) {
            WorkoutActivityLease.Action.WAKE_VERIFIED_PAIR -> currentFeature.reconnectVerifiedLease()
            WorkoutActivityLease.Action.IDLE_DISCONNECT -> currentFeature.disconnectForIdle()
            null -> Unit
        }
    }

    /**
     * Pairs the sensors and capture features so they are installed or closed together.
     */
    private data class RuntimeBundle(
        val sensors: RealSensorsFeature?,
        val capture: RealCaptureFeature?
    )
}
