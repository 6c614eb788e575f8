/*
 * Turns a sensors controller and store into a feature object whose work is tied to a route.
 * Callers call enterRoute to get a token from the controller. Each suspend operation records that
 * token and the current epoch as a Route and checks it again after every await, returning false
 * once the route has been left, re-entered or closed. A collector started in init watches Open
 * controller states during discovery and asks the controller to connect each new candidate address
 * once per discovery intent. All route, discovery and calibration fields are guarded by lock, and
 * close cancels the feature's own job and then closes the controller.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.ble.BleAdapter
import com.renrerel.aigym.core.ble.BleAdapterState
import com.renrerel.aigym.core.ble.SensorAdvisorySnapshot
import com.renrerel.aigym.core.ble.SensorConnectionIssue
import com.renrerel.aigym.core.capture.CaptureDeliveryScopeProvider
import com.renrerel.aigym.core.capture.PhysicalCaptureInputSource
import com.renrerel.aigym.feature.sensors.calibration.ManualSensorCalibrationController
import com.renrerel.aigym.telemetry.SensorSide
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The constructor is private, so instances come from create, which checks the parent job and the
 * scope match both before and after the controller is built.
 */
class RealSensorsFeature private constructor(
    val scope: SensorsScope,
    private val store: SensorsStore,
    internal val controller: RealSensorsController,
    private val scopeProvider: CaptureDeliveryScopeProvider,
    parentScope: CoroutineScope,
    internal val onDiscoveryExcess: (Int) -> Unit,
) : AutoCloseable {

    // Token and epoch of the route a call started on; results are dropped once either changes.
    internal data class Route(
        val token: Long,
        val epoch: Long,
    )

    /**
     * A SupervisorJob whose parent is the caller's Job: cancelling the parent cancels these
     * collectors, a failing child does not cancel its siblings, and close can cancel featureScope
     * without touching the parent.
     */
    private val featureJob = SupervisorJob(parentScope.coroutineContext[Job])
    private val featureScope = CoroutineScope(parentScope.coroutineContext + featureJob)
    /**
     * Besides guarding the mutable fields below, this lock is also held during
     * controller.leaveRouteImmediately in leaveRoute and controller.stopRouteDiscoveryImmediately
     * in afterSuccessfulMutation.
     */
    internal val lock = Any()
    
    val storeState: StateFlow<SensorsUiState> = store.state
    val connectionState: StateFlow<SensorsControllerState> = controller.state

    internal var routeToken: Long? = null
    /**
     * The epoch goes up on every successful enter, every leave and every close, so a Route
     * captured earlier fails even if the same token comes back. Example: Route(7, 1) is captured,
     * leaveRoute sets epoch 2, enterRoute gets token 7 again and sets epoch 3, and Route(7, 1) no
     * longer matches.
     */
    private var routeEpoch = 0L
    internal var closed = false
    /**
     * searching is true only for a user search, while discoveryActive is also true during a bound
     * reconnect; the candidate collector checks only discoveryActive.
     */
    private var searching = false
    private val mutableSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = mutableSearching
    internal var discoveryActive = false
    private val mutableDiscoveryActive = MutableStateFlow(false)
    val isDiscoveryActive: StateFlow<Boolean> = mutableDiscoveryActive
    /**
     * The intent the controller returned for the discovery now running; candidate handling
     * compares against it so results of an older discovery are ignored.
     */
    internal var controllerDiscoveryIntent: Long? = null
    /**
     * The last intent that triggered onDiscoveryExcess. No method resets it, so each intent is
     * reported at most once.
     */
    private var reportedDiscoveryIntent: Long? = null
    /**
     * Addresses already passed to connectIdentityCandidate during the current discovery. It is
     * cleared whenever discovery starts or stops.
     */
    internal val attemptedAddresses = linkedSetOf<String>()

    internal val mutableAdvisory = MutableStateFlow<SensorAdvisorySnapshot?>(null)
    val advisoryState: StateFlow<SensorAdvisorySnapshot?> = mutableAdvisory.asStateFlow()

    private var calibrationCollector: Job? = null
    internal var calibrationController: ManualSensorCalibrationController? = null
    /**
     * Raised on every calibration open or close, on leaveRoute and on close, so a calibration
     * started under an older value is refused.
     */
    internal var calibrationEpoch = 0L
    internal val mutableCalibration = MutableStateFlow<RealSensorCalibrationSnapshot?>(null)
    val calibrationState: StateFlow<RealSensorCalibrationSnapshot?> = mutableCalibration.asStateFlow()

    companion object {
        suspend fun create(
            expected: SensorsScope,
            parentScope: CoroutineScope,
            scopeProvider: CaptureDeliveryScopeProvider,
            storeFactory: () -> SensorsStore,
            adapterFactory: () -> BleAdapter,
            onDiscoveryExcess: (Int) -> Unit = {},
        ): RealSensorsFeature? {
            // If the parent context has no Job it counts as live. Only a Job that exists and is
            // inactive stops creation.
            val cancelled = parentScope.coroutineContext[Job]
            if (cancelled != null && !cancelled.isActive) return null
            if (!scopeProvider.matches(expected)) return null
            var controller: RealSensorsController? = null
            var featureCreated = false
            try {
                var createdStore: SensorsStore? = null
                // The store factory is wrapped so the feature keeps the exact store instance the
                // controller built. A null controller makes create return null.
                controller = RealSensorsController.create(
                    expected,
                    {
                        val value = storeFactory()
                        createdStore = value
                        value
                    },
                    adapterFactory,
                    parentScope,
                    scopeProvider,
                ) ?: return null
                // A null createdStore means the controller returned without calling the factory,
                // and that is treated as a failure.
                val currentStore = createdStore
                val liveCancelled = parentScope.coroutineContext[Job]
                // && binds tighter than ||, so this reads as (parent job cancelled) or (no store).
                // The check is repeated because the parent may have been cancelled while the
                // controller was being created.
                if (liveCancelled != null && !liveCancelled.isActive || currentStore == null) return null
                if (!scopeProvider.matches(expected)) return null
                return RealSensorsFeature(
                    expected,
                    currentStore,
                    controller,
                    scopeProvider,
                    parentScope,
                    onDiscoveryExcess,
                ).also { featureCreated = true }
            } finally {
                // Every path that returns null or throws closes the controller built here, so only
                // a returned feature owns it.
                if (!featureCreated) controller?.close()
            }
        }

        // Builds a kit code from the last four hex-digit characters of the left serial. Example:
        // "AB-12:9f" filters to "AB129f", the last four are "129f", and the result is
        // "VBT-KIT-129f". A serial with no hex digits gives "VBT-KIT".
        private fun fallbackKitCode(leftSerial: String): String {
            val suffix = leftSerial.filter { it.digitToIntOrNull(16) != null }
                .takeLast(4)
            return if (suffix.isEmpty()) "VBT-KIT" else "VBT-KIT-$suffix"
        }
    }

    init {
        // Advisory collection starts only when the controller exposes a health source.
        controller.healthSource()?.let { source ->
            featureScope.launch { collectSensorAdvisory(source, this@RealSensorsFeature) }
        }
        featureScope.launch {
            controller.state.collect { state ->
                val open = state as? SensorsControllerState.Open ?: return@collect
                // Takes the token and intent under the lock. States for another scope, or states
                // arriving with no route or no active discovery, are skipped.
                val snapshot = synchronized(lock) {
                    val token = routeToken
                    if (!closed && discoveryActive && token != null && open.scope == scope) {
                        token to controllerDiscoveryIntent
                    } else {
                        null
                    }
                } ?: return@collect
                val intent = snapshot.second ?: return@collect
                val candidates = when (val adapter = open.adapter) {
                    is BleAdapterState.Candidates -> adapter.candidates
                    else -> emptyList()
                }
                // Counts distinct addresses, so an address listed twice counts once.
                val distinct = candidates.map { it.address }.distinct().count()
                val discoveryExcess = synchronized(lock) {
                    // All conditions are checked again because the lock was released. Example:
                    // three distinct addresses under a new intent call onDiscoveryExcess(3) once,
                    // and connection attempts still go ahead for every candidate.
                    if (
                        distinct > 2 &&
                        reportedDiscoveryIntent != intent &&
                        !closed &&
                        discoveryActive &&
                        routeToken == snapshot.first &&
                        controllerDiscoveryIntent == intent
                    ) {
                        reportedDiscoveryIntent = intent
                        true
                    } else {
                        false
                    }
                }
                // The callback runs outside the lock.
                if (discoveryExcess) onDiscoveryExcess(distinct)
                // The add comes last, so it runs only if the route and intent are still current.
                // It returns false for an address already tried, so each address is attempted at
                // most once per discovery.
                candidates.forEach { candidate ->
                    val connect = synchronized(lock) {
                        !closed &&
                            discoveryActive &&
                            routeToken == snapshot.first &&
                            controllerDiscoveryIntent == intent &&
                            attemptedAddresses.add(candidate.address)
                    }
                    // The connect call is made outside the lock, with the token and intent from
                    // the snapshot.
                    if (connect) controller.connectIdentityCandidate(
                        scope,
                        snapshot.first,
                        candidate.address,
                        intent,
                    )
                }
            }
        }
    }

    internal fun captureInput(): PhysicalCaptureInputSource? = controller.captureInput()

    /**
     * Does nothing while a route is already open. If the controller returns a null token, the
     * feature stays without a route and the epoch does not change.
     */
    fun enterRoute() {
        synchronized(lock) {
            if (!closed && routeToken == null) {
                val token = controller.enterRoute(scope)
                if (token != null) {
                    routeToken = token
                    routeEpoch += 1L
                }
            }
        }
    }

    /**
     * Refreshes the environment and then the controller, checking the route after each step. If a
     * lease exists afterwards, a bound reconnect starts, but its result is not returned.
     */
    suspend fun refresh(): Boolean {
        val route = activeRoute() ?: return false
        if (!refreshEnvironment(route)) return false
        if (!isRouteCurrent(route)) return false
        val refreshed = controller.refresh(scope)
        if (!refreshed || !isRouteCurrent(route)) return false
        if (store.state.value.lease != null) reconnectBoundPair(route)
        return isRouteCurrent(route)
    }

    suspend fun refreshEnvironment(): Boolean {
        val route = activeRoute() ?: return false
        return refreshEnvironment(route)
    }

    private suspend fun refreshEnvironment(route: Route): Boolean {
        val refreshed = controller.refreshEnvironment(scope, route.token)
        return refreshed && isRouteCurrent(route)
    }

    /**
     * A search is refused while a lease exists. The intent is fetched outside the lock and stored
     * only if the route is still current; otherwise it is dropped.
     */
    suspend fun startSearch(): Boolean {
        val route = activeRoute() ?: return false
        if (store.state.value.lease != null) return false
        val discoveryIntent = controller.beginIdentityDiscovery(scope, route.token) ?: return false
        synchronized(lock) {
            if (!isRouteCurrentLocked(route)) return false
            searching = true
            discoveryActive = true
            controllerDiscoveryIntent = discoveryIntent
            attemptedAddresses.clear()
            mutableSearching.value = true
            mutableDiscoveryActive.value = true
            return true
        }
    }

    suspend fun reconnectBoundPair(): Boolean {
        val route = activeRoute() ?: return false
        return reconnectBoundPair(route)
    }

    /**
     * Unlike the other operations, these two take no Route and never check the route.
     */
    suspend fun reconnectVerifiedLease(): Boolean = controller.reconnectVerifiedLease(scope)

    fun disconnectForIdle() {
        controller.disconnectForIdle(scope)
    }

    /**
     * Bound reconnect uses the same candidate collector as a search, but leaves searching false.
     */
    private suspend fun reconnectBoundPair(route: Route): Boolean {
        if (!isRouteCurrent(route)) return false
        val discoveryIntent = controller.beginBoundReconnect(scope, route.token) ?: return false
        synchronized(lock) {
            if (!isRouteCurrentLocked(route)) return false
            searching = false
            discoveryActive = true
            controllerDiscoveryIntent = discoveryIntent
            attemptedAddresses.clear()
            mutableSearching.value = false
            mutableDiscoveryActive.value = true
            return true
        }
    }

    /**
     * singleOrNull gives null when no kit, or more than one kit, has the selected id, and either
     * case falls back to the serial-based code. A blank activation code is sent as null.
     */
    suspend fun create(
        leftSerial: String,
        rightSerial: String,
        activationCode: String,
    ): Boolean {
        val route = activeRoute() ?: return false
        val selected = store.state.value.kits.singleOrNull { it.id == store.state.value.selectedKitId }
        val kitCode = selected?.code ?: fallbackKitCode(leftSerial)
        val mutated = controller.create(
            scope,
            CreateBindingIntent(
                kitCode,
                null,
                leftSerial,
                rightSerial,
                activationCode.takeIf(String::isNotBlank),
            ),
        )
        return afterSuccessfulMutation(route, mutated)
    }

    suspend fun swap(): Boolean {
        val route = activeRoute() ?: return false
        val mutated = controller.swap(scope)
        return afterSuccessfulMutation(route, mutated)
    }

    /**
     * If the store requires a refresh, or has no retry kind, no mutation is retried and only a
     * route refresh runs.
     */
    suspend fun retryBinding(): Boolean {
        val route = activeRoute() ?: return false
        if (store.state.value.refreshRequired) return refreshForRoute(route)
        val mutated = when (store.retryKind()) {
            SensorsRetryKind.CREATE -> controller.retryCreate(scope)
            SensorsRetryKind.SWAP -> controller.retrySwap(scope)
            SensorsRetryKind.REPLACE -> controller.retryReplace(scope)
            null -> return refreshForRoute(route)
        }
        return afterSuccessfulMutation(route, mutated)
    }

    /**
     * Clears route, discovery, advisory and calibration state and tells the controller to leave,
     * all under the lock. The controller stays open, so enterRoute can be called again.
     */
    fun leaveRoute() {
        synchronized(lock) {
            if (closed) return
            val routeTokenToLeave = routeToken
            routeToken = null
            routeEpoch += 1L
            searching = false
            discoveryActive = false
            controllerDiscoveryIntent = null
            attemptedAddresses.clear()
            mutableSearching.value = false
            mutableDiscoveryActive.value = false
            mutableAdvisory.value = null
            mutableCalibration.value = null
            calibrationEpoch += 1L
            calibrationCollector?.cancel()
            calibrationCollector = null
            calibrationController?.close()
            calibrationController = null
            routeTokenToLeave?.let { controller.leaveRouteImmediately(scope, it) }
        }
    }

    /**
     * After closed is set, later calls see no route. The controller is called after the lock is
     * released, in this order: leave the route, cancel the collectors, close the controller.
     */
    override fun close() {
        val token: Long?
        synchronized(lock) {
            if (closed) return
            closed = true
            token = routeToken
            routeToken = null
            routeEpoch += 1L
            searching = false
            discoveryActive = false
            controllerDiscoveryIntent = null
            attemptedAddresses.clear()
            mutableSearching.value = false
            mutableDiscoveryActive.value = false
            mutableAdvisory.value = null
            mutableCalibration.value = null
            calibrationEpoch += 1L
            calibrationCollector?.cancel()
            calibrationCollector = null
            calibrationController?.close()
            calibrationController = null
        }
        token?.let { controller.leaveRouteImmediately(scope, it) }
        featureScope.cancel()
        controller.close()
    }

    /**
     * Once a mutation succeeds on a current route, discovery stops both here and in the controller
     * before the refresh runs.
     */
    private suspend fun afterSuccessfulMutation(route: Route, mutated: Boolean): Boolean {
        if (!mutated || !isRouteCurrent(route)) return false
        synchronized(lock) {
            if (isRouteCurrentLocked(route)) {
                searching = false
                discoveryActive = false
                controllerDiscoveryIntent = null
                attemptedAddresses.clear()
                mutableSearching.value = false
                mutableDiscoveryActive.value = false
                controller.stopRouteDiscoveryImmediately(scope, route.token)
            }
        }
        return refreshForRoute(route)
    }

    /**
     * Performs the same steps as refresh, but keeps the route the caller captured.
     */
    private suspend fun refreshForRoute(route: Route): Boolean {
        if (!refreshEnvironment(route)) return false
        if (!isRouteCurrent(route)) return false
        val refreshed = controller.refresh(scope)
        if (!refreshed || !isRouteCurrent(route)) return false
        if (store.state.value.lease != null) reconnectBoundPair(route)
        return isRouteCurrent(route)
    }

    private fun activeRoute(): Route? = synchronized(lock) {
        val token = routeToken
        if (token == null || closed) null else Route(token, routeEpoch)
    }

    private fun isRouteCurrent(route: Route): Boolean = synchronized(lock) { isRouteCurrentLocked(route) }

    /**
     * The caller must hold lock.
     */
    internal fun isRouteCurrentLocked(route: Route): Boolean =
        !closed && routeToken == route.token && routeEpoch == route.epoch

    /**
     * Calibration needs an open route, a management source, an observation, and a known side that
     * the observation lists as connected. The epoch bump tears down any earlier calibration before
     * a new one is built.
     */
    suspend fun openCalibration(side: SensorSide): Boolean {
        val route = activeRoute() ?: return false
        val management = controller.managementSource() ?: return false
        val observation = management.sensorObservation.value ?: return false
        if (!isRouteCurrent(route) || side == SensorSide.UNKNOWN || side !in observation.connectedSides) return false
        val epoch = synchronized(lock) {
            calibrationEpoch += 1L
            calibrationCollector?.cancel()
            calibrationCollector = null
            calibrationController?.close()
            calibrationController = null
            mutableCalibration.value = null
            calibrationEpoch
        }
        // The ref lets the command given to create point to the controller being created. element
        // is set only after create returns.
        val created = Ref.ObjectRef<ManualSensorCalibrationController>()
        created.element = ManualSensorCalibrationController.create(
            management,
            observation.authority,
            side,
            scopeProvider,
            RealSensorsFeatureCalibrationCommand(management, this, route, epoch, created),
            featureScope,
        ) ?: return false
        // The new controller is kept only if neither the route nor the calibration epoch changed
        // while it was being built; otherwise it is closed.
        val accepted = synchronized(lock) {
            if (isRouteCurrentLocked(route) && calibrationEpoch == epoch) {
                calibrationController = created.element
                calibrationCollector = featureScope.launch {
                    collectCalibration(created, this@RealSensorsFeature, epoch, side)
                }
                true
            } else {
                false
            }
        }
        if (!accepted) created.element.close()
        return accepted
    }

    /**
     * The controller is read under the lock but called outside it; the same holds for
     * runCalibration and retryCalibration.
     */
    fun beginCalibration() {
        val calibration = synchronized(lock) { calibrationController }
        calibration?.begin()
    }

    fun runCalibration() {
        val calibration = synchronized(lock) { calibrationController }
        calibration?.calibrate()
    }

    fun retryCalibration() {
        val calibration = synchronized(lock) { calibrationController }
        calibration?.reset()
    }

    /**
     * Raising the epoch makes the epoch captured by the previous openCalibration stale. The old
     * controller is closed after the lock is released.
     */
    fun closeCalibration() {
        val calibration = synchronized(lock) {
            calibrationEpoch += 1L
            calibrationCollector?.cancel()
            calibrationCollector = null
            val current = calibrationController
            calibrationController = null
            mutableCalibration.value = null
            current
        }
        calibration?.close()
    }

    /**
     * Needs an open route, a management source and an observation authority; otherwise it returns
     * false without trying.
     */
    suspend fun reconnectIssue(issue: SensorConnectionIssue): Boolean {
        val route = activeRoute() ?: return false
        val management = controller.managementSource() ?: return false
        val authority = management.sensorObservation.value?.authority ?: return false
        if (!isRouteCurrent(route)) return false
        // Each guard runs the reconnect step only while the route is still current.
        val reconnected = when (issue) {
            is SensorConnectionIssue.MissingIMU -> management.reconnectSide(authority, issue.side, false) { action ->
                synchronized(lock) { if (isRouteCurrentLocked(route)) action() else null }
            }
            is SensorConnectionIssue.MissingQuaternion -> management.reconnectSide(authority, issue.side, true) { action ->
                synchronized(lock) { if (isRouteCurrentLocked(route)) action() else null }
            }
            is SensorConnectionIssue.MismatchedRates -> management.reconnectBoth(authority) { action ->
                synchronized(lock) { if (isRouteCurrentLocked(route)) action() else null }
            }
        }
        // The advisory is reset only after a successful reconnect on a route that is still
        // current.
        if (reconnected && isRouteCurrent(route)) management.resetAdvisory(authority)
        return reconnected && isRouteCurrent(route)
    }

}
