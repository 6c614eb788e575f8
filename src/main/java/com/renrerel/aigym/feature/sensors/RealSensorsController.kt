/*
 * Binds one sensors store and one BLE adapter to a single SensorsScope for the controller's whole
 * life. Opening records that scope, hands its discovery scope to the adapter, and starts a
 * collector that feeds combined store, adapter and peripheral state into reconcile. Reconcile
 * publishes Open or Withdrawn and keeps the adapter's binding lease in step with the store. Route
 * tokens and discovery-intent numbers stop a stale screen or an older discovery request from
 * driving the adapter. Commands run one at a time under a mutex and recheck epoch, scope and
 * provider, while terminate and withdraw tear everything down once and close the adapter.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.ble.BindingLease
import com.renrerel.aigym.core.ble.BleAdapter
import com.renrerel.aigym.core.ble.BleAdapterState
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.ble.ScopedPeripheralSnapshot
import com.renrerel.aigym.core.ble.SensorDeviceManagement
import com.renrerel.aigym.core.ble.SensorDeviceObservationSource
import com.renrerel.aigym.core.ble.SensorHealthObservationSource
import com.renrerel.aigym.core.capture.CaptureDeliveryScopeProvider
import com.renrerel.aigym.core.capture.PhysicalCaptureInputSource
import com.renrerel.aigym.core.session.ScopeInvalidator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Built only through the companion create. Every mutable field below is read and written under
 * lock, and commandMutex separately keeps suspend commands from overlapping.
 */
class RealSensorsController private constructor(
    private val store: SensorsStore,
    private val adapter: BleAdapter,
    private val callerScope: CoroutineScope,
    private val scopeProvider: CaptureDeliveryScopeProvider,
    initialScope: SensorsScope,
) : AutoCloseable, ScopeInvalidator {
    /**
     * Scope this instance was opened for. It becomes null on teardown, which makes every later
     * scope comparison fail.
     */
    private var expected: SensorsScope? = null
    /**
     * Lifetime counter that open, terminate and withdraw each bump. Collectors and commands
     * capture it and compare it later, so work started under an older value is ignored.
     */
    private var epoch = 0L
    /**
     * Bumped by every discovery start, stop, route leave, idle disconnect and teardown, so only
     * the intent number most recently handed out stays valid.
     */
    private var discoveryIntentEpoch = 0L
    /**
     * At most one route token is active at a time; it is null when no route has been entered or
     * after leaving.
     */
    private var activeRouteToken: Long? = null
    /**
     * Last token issued by enterRoute; teardown bumps it as well.
     */
    private var routeEpoch = 0L
    private var adapterClosed = false
    private var collector: Job? = null
    /**
     * Lease last pushed to the adapter, so applyLeaseLocked can skip repeated identical pushes.
     */
    private var appliedLease: BindingLease? = null
    private val lock = Any()
    private val commandMutex = Mutex()

    /**
     * Each of these capability views is null when the adapter does not implement that interface.
     */
    internal fun observationSource(): SensorDeviceObservationSource? = adapter as? SensorDeviceObservationSource
    internal fun healthSource(): SensorHealthObservationSource? = adapter as? SensorHealthObservationSource
    internal fun managementSource(): SensorDeviceManagement? = adapter as? SensorDeviceManagement
    internal fun captureInput(): PhysicalCaptureInputSource? = adapter as? PhysicalCaptureInputSource

    private val mutable =
        MutableStateFlow<SensorsControllerState>(SensorsControllerState.Closed)
    val state: StateFlow<SensorsControllerState> =
        mutable.asStateFlow()

    /**
     * Opening during construction means a caller never sees an unopened instance; open's check
     * makes the single init call the only successful one.
     */
    init {
        open(initialScope)
    }

    private fun open(realScope: SensorsScope) {
        synchronized(lock) {
            check(expected == null) { "RealSensorsController cannot be reopened" }
            expected = realScope
            // The collector captures this value. For example, the first open sets epoch to 1, and
            // after terminate bumps it to 2, a late reconcile carrying 1 is dropped.
            val expectedEpoch = ++epoch
            // The adapter gets its discovery scope before the collector can push any lease.
            adapter.applyIdentityDiscoveryScope(realScope.toDiscoveryScope())
            // Peripherals stay empty until the first reconcile filters the adapter's list.
            mutable.value =
                SensorsControllerState.Open(
                    scope = realScope,
                    adapter = adapter.state.value,
                    peripherals = emptyList(),
                )
            collector =
                callerScope.launch {
                    // combine emits once all three flows have a value, then again on any change;
                    // each emission is checked in reconcile under lock.
                    combine(store.state, adapter.state, adapter.peripherals) { sensors, adapterState, peripherals ->
                        Triple(sensors, adapterState, peripherals)
                    }.collect { (sensors, adapterState, peripherals) ->
                        reconcile(
                            collectorEpoch = expectedEpoch,
                            expectedScope = realScope,
                            sensors = sensors,
                            adapterState = adapterState,
                            peripherals = peripherals,
                        )
                    }
                }
        }
    }

    /**
     * Returns the existing token when a route is already active, so concurrent entries share it.
     * For example, with routeEpoch 3 and no active token, 4 is stored and returned, and a second
     * call also returns 4. A closed or mismatched scope yields null.
     */
    fun enterRoute(expectedScope: SensorsScope): Long? = synchronized(lock) {
        if (adapterClosed || expected != expectedScope) return@synchronized null
        activeRouteToken ?: (routeEpoch + 1L).also {
            routeEpoch = it
            activeRouteToken = it
        }
    }

    /**
     * Only the holder of the active token can clear it. Bumping the intent number makes any
     * in-flight discovery result stale before scanning stops.
     */
    fun leaveRouteImmediately(
        expectedScope: SensorsScope,
        routeToken: Long,
    ) {
        synchronized(lock) {
            if (adapterClosed || expected != expectedScope) return@synchronized
            if (activeRouteToken != routeToken) return@synchronized
            activeRouteToken = null
            discoveryIntentEpoch += 1L
            adapter.stopUserSetupDiscovery()
        }
    }

    /**
     * Like leaving the route, but the token stays active so discovery can be started again on the
     * same route.
     */
    fun stopRouteDiscoveryImmediately(
        expectedScope: SensorsScope,
        routeToken: Long,
    ) {
        synchronized(lock) {
            if (!isRouteCurrentLocked(expectedScope, routeToken)) return@synchronized
            discoveryIntentEpoch += 1L
            adapter.stopUserSetupDiscovery()
        }
    }

    suspend fun startIdentityDiscovery(
        expectedScope: SensorsScope,
        routeToken: Long,
    ): Boolean = beginIdentityDiscovery(expectedScope, routeToken) != null

    suspend fun beginIdentityDiscovery(
        expectedScope: SensorsScope,
        routeToken: Long,
    ): Long? = beginDiscovery(
        expectedScope = expectedScope,
        routeToken = routeToken,
        requiresBoundLease = false,
    )

    /**
     * The address reaches the adapter only if discoveryIntent is still the latest for this route;
     * a leave, stop or newer start in between makes this return false.
     */
    suspend fun connectIdentityCandidate(
        expectedScope: SensorsScope,
        routeToken: Long,
        address: String,
        discoveryIntent: Long,
    ): Boolean = command(expectedScope) {
        synchronized(lock) {
            if (!isDiscoveryIntentCurrentLocked(expectedScope, routeToken, discoveryIntent)) {
                return@synchronized false
            }
            adapter.connectUserSelectedCandidate(address)
            true
        }
    }

    suspend fun beginBoundReconnect(
        expectedScope: SensorsScope,
        routeToken: Long,
    ): Long? = beginDiscovery(
        expectedScope = expectedScope,
        routeToken = routeToken,
        requiresBoundLease = true,
    )

    /**
     * Needs the active route and a store state, read at call time, that matches the scope and
     * holds a lease.
     */
    suspend fun reconnectBoundPair(
        expectedScope: SensorsScope,
        routeToken: Long,
    ): Boolean = command(expectedScope) {
        synchronized(lock) {
            if (!isRouteCurrentLocked(expectedScope, routeToken)) return@command false
            val current = store.state.value
            if (current.scope != expectedScope || current.lease == null) return@command false
            adapter.reconnectBoundPair()
            true
        }
    }

    /**
     * Needs no route token. It derives the lease from the current store state and applies it
     * before reconnecting, so the adapter holds the lease when reconnection starts; a null derived
     * lease returns false.
     */
    suspend fun reconnectVerifiedLease(expectedScope: SensorsScope): Boolean = command(expectedScope) {
        synchronized(lock) {
            val current = store.state.value.takeIf {
                expected == expectedScope && !adapterClosed && it.scope == expectedScope
            } ?: return@synchronized false
            val verifiedLease = current.toPhysicalLease(expectedScope)
                ?: return@synchronized false
            applyLeaseLocked(verifiedLease)
            adapter.reconnectBoundPair()
            true
        }
    }

    /**
     * Runs immediately without the command mutex. Pending discovery intents become stale, while
     * the route token and applied lease are kept.
     */
    fun disconnectForIdle(expectedScope: SensorsScope) {
        synchronized(lock) {
            if (adapterClosed || expected != expectedScope) return
            discoveryIntentEpoch += 1L
            adapter.stopUserSetupDiscovery()
            adapter.disconnectAll()
        }
    }

    /**
     * The lease check reads the store only; unlike the other adapter commands, the calibration
     * call is made without holding lock.
     */
    suspend fun calibrateAccelerometer(
        expectedScope: SensorsScope,
        side: BoundSide,
    ): Boolean = command(expectedScope) {
        val current = store.state.value
        if (current.scope != expectedScope || current.lease == null) return@command false
        adapter.calibrateAccelerometer(side)
        true
    }

    suspend fun refreshEnvironment(
        expectedScope: SensorsScope,
        routeToken: Long,
    ): Boolean = command(expectedScope) {
        synchronized(lock) {
            if (!isRouteCurrentLocked(expectedScope, routeToken)) {
                return@synchronized false
            }
            adapter.refreshEnvironment()
            true
        }
    }

    /**
     * Each store operation below goes through delegate, which pulls the lease off the adapter
     * before the store changes its binding. Reconcile pushes the store's new lease when the store
     * emits.
     */
    suspend fun refresh(expectedScope: SensorsScope): Boolean =
        delegate(expectedScope) { store.refresh() }

    suspend fun create(
        expectedScope: SensorsScope,
        intent: CreateBindingIntent,
    ): Boolean =
        delegate(expectedScope) { store.create(expectedScope, intent) }

    suspend fun swap(expectedScope: SensorsScope): Boolean =
        delegate(expectedScope) { store.swap(expectedScope) }

    suspend fun replace(
        expectedScope: SensorsScope,
        intent: ReplaceBindingIntent,
    ): Boolean =
        delegate(expectedScope) { store.replace(expectedScope, intent) }

    suspend fun retryCreate(expectedScope: SensorsScope): Boolean =
        delegate(expectedScope) { store.retryCreate() }

    suspend fun retrySwap(expectedScope: SensorsScope): Boolean =
        delegate(expectedScope) { store.retrySwap() }

    suspend fun retryReplace(expectedScope: SensorsScope): Boolean =
        delegate(expectedScope) { store.retryReplace() }

    /**
     * close and session invalidation both end in the same Closed teardown; the generation number
     * is not consulted.
     */
    override fun close() {
        terminate(SensorsControllerState.Closed)
    }

    override fun invalidateForSessionGeneration(generation: Long) {
        terminate(SensorsControllerState.Closed)
    }

    /**
     * Idempotent through adapterClosed. Counters are bumped first so that in-flight commands and
     * collectors see themselves as stale. The adapter is cleared and disconnected before it is
     * closed, and the state is published last.
     */
    private fun terminate(next: SensorsControllerState) {
        synchronized(lock) {
            if (adapterClosed) return
            epoch += 1L
            discoveryIntentEpoch += 1L
            activeRouteToken = null
            routeEpoch += 1L
            collector?.cancel()
            collector = null
            expected = null
            appliedLease = null
            adapter.stopUserSetupDiscovery()
            adapter.applyBindingLease(null)
            adapter.applyIdentityDiscoveryScope(null)
            adapter.disconnectAll()
            store.invalidate()
            closeAdapterLocked()
            mutable.value = next
        }
    }

    /**
     * Returns early when the collector is stale, the scope changed, or the snapshot is no longer
     * the store's latest value; in that last case a newer emission is still to come.
     */
    internal fun reconcile(
        collectorEpoch: Long,
        expectedScope: SensorsScope,
        sensors: SensorsUiState,
        adapterState: BleAdapterState,
        peripherals: List<ScopedPeripheralSnapshot>,
    ) {
        synchronized(lock) {
            if (
                collectorEpoch != epoch ||
                expected != expectedScope ||
                sensors != store.state.value
            ) return

            // If the store has moved to another scope, the whole controller is withdrawn and the
            // adapter closed.
            if (sensors.scope != expectedScope) {
                withdrawLocked(collectorEpoch)
                return
            }
            val discoveryScope = expectedScope.toDiscoveryScope()
            // Any peripheral outside the discovery scope only clears the lease and shows
            // Withdrawn; the collector keeps running. For example, 3 peripherals with one foreign
            // gives 2 against 3, so the state is Withdrawn; once the foreign one is gone, the next
            // emission reopens.
            val authorizedPeripherals = peripherals.filter { it.scope == discoveryScope }
            if (authorizedPeripherals.size != peripherals.size) {
                applyLeaseLocked(null)
                mutable.value = SensorsControllerState.Withdrawn
                return
            }
            // The lease derived from the store, which may be null, is pushed to the adapter on
            // every accepted emission; applyLeaseLocked drops repeats.
            applyLeaseLocked(sensors.toPhysicalLease(expectedScope))
            mutable.value =
                SensorsControllerState.Open(
                    scope = expectedScope,
                    adapter = adapterState,
                    peripherals = authorizedPeripherals,
                )
        }
    }

    private fun applyLeaseLocked(next: BindingLease?) {
        if (appliedLease == next) return
        appliedLease = next
        adapter.applyBindingLease(next)
    }

    /**
     * Same teardown as terminate but guarded by the caller's epoch, and it publishes Withdrawn. It
     * can run inside the collector's own coroutine, so it may cancel the job that called it.
     */
    private fun withdrawLocked(collectorEpoch: Long) {
        if (collectorEpoch != epoch) return
        epoch++
        discoveryIntentEpoch += 1L
        activeRouteToken = null
        routeEpoch += 1L
        collector?.cancel()
        collector = null
        expected = null
        appliedLease = null
        adapter.stopUserSetupDiscovery()
        adapter.applyBindingLease(null)
        adapter.applyIdentityDiscoveryScope(null)
        adapter.disconnectAll()
        store.invalidate()
        closeAdapterLocked()
        mutable.value = SensorsControllerState.Withdrawn
    }

    /**
     * Guarantees adapter.close runs at most once across terminate and withdraw.
     */
    private fun closeAdapterLocked() {
        if (adapterClosed) return
        adapterClosed = true
        adapter.close()
    }

    private suspend fun delegate(
        expectedScope: SensorsScope,
        block: suspend () -> Boolean,
    ): Boolean = command(expectedScope) {
        // The checks short-circuit: a store in another scope or a closed controller returns false
        // before the lease is touched or the block runs.
        store.state.value.scope == expectedScope &&
            withdrawLeaseForOperation(expectedScope) &&
            block()
    }

    /**
     * Clears the lease while leaving discovery and connections alone, so the store can rebind
     * without the adapter holding the old lease.
     */
    private fun withdrawLeaseForOperation(expectedScope: SensorsScope): Boolean {
        return synchronized(lock) {
            if (expected != expectedScope || adapterClosed) return@synchronized false
            applyLeaseLocked(null)
            true
        }
    }

    // Serializes commands and runs the block only while the scope and epoch stay current;
    // a stale or failed operation withdraws the controller or its lease.
    private suspend fun command(
        expectedScope: SensorsScope,
        block: suspend () -> Boolean,
    ): Boolean = commandMutex.withLock {
        // The epoch is captured under lock. If the scope is already gone, the command returns
        // false without withdrawing, since nothing remains current.
        val operationEpoch = synchronized(lock) {
            if (expected != expectedScope || adapterClosed) return@withLock false
            epoch
        }
        var operationStarted = false
        try {
            if (!isCurrent(operationEpoch, expectedScope)) {
                withdrawIfCurrent(operationEpoch, expectedScope)
                return@withLock false
            }
            if (!isCurrent(operationEpoch, expectedScope)) {
                withdrawIfCurrent(operationEpoch, expectedScope)
                return@withLock false
            }
            // Marks failures thrown by the block itself. These only strip the lease while the
            // controller is still current, while a failure before this point withdraws it.
            operationStarted = true
            val accepted = block()
            // A result produced while the lifetime changed is discarded, and the controller is
            // withdrawn if it is still on this epoch.
            if (!isCurrent(operationEpoch, expectedScope)) {
                withdrawIfCurrent(operationEpoch, expectedScope)
                return@withLock false
            }
            accepted
        } catch (throwable: Throwable) {
            // Cleanup errors are swallowed so that the original throwable is the one rethrown.
            runCatching {
                if (operationStarted) {
                    cleanupDelegatedFailure(operationEpoch, expectedScope)
                } else {
                    withdrawIfCurrent(operationEpoch, expectedScope)
                }
            }
            throw throwable
        }
    }

    private suspend fun cleanupDelegatedFailure(
        operationEpoch: Long,
        expectedScope: SensorsScope,
    ) {
        val stillCurrent =
            try {
                // NonCancellable lets the currency check run even when the failure was a
                // cancellation; if the check itself throws, the controller is withdrawn.
                withContext(NonCancellable) { isCurrent(operationEpoch, expectedScope) }
            } catch (throwable: Throwable) {
                withdrawIfCurrent(operationEpoch, expectedScope)
                return
            }
        if (stillCurrent) {
            withdrawLeaseIfCurrent(operationEpoch, expectedScope)
        } else {
            withdrawIfCurrent(operationEpoch, expectedScope)
        }
    }

    /**
     * Strips only the lease, leaving the collector, route and adapter open for a retry.
     */
    private fun withdrawLeaseIfCurrent(
        operationEpoch: Long,
        expectedScope: SensorsScope,
    ) {
        synchronized(lock) {
            if (!adapterClosed && epoch == operationEpoch && expected == expectedScope) {
                applyLeaseLocked(null)
            }
        }
    }

    /**
     * The provider call suspends and cannot run under lock, so lifetime is checked on both sides
     * to catch a terminate or withdraw that happens during it.
     */
    private suspend fun isCurrent(
        operationEpoch: Long,
        expectedScope: SensorsScope,
    ): Boolean {
        if (!matchesLifetime(operationEpoch, expectedScope)) return false
        if (!scopeProvider.matches(expectedScope)) return false
        return matchesLifetime(operationEpoch, expectedScope)
    }

    private fun matchesLifetime(
        operationEpoch: Long,
        expectedScope: SensorsScope,
    ): Boolean = synchronized(lock) {
        !adapterClosed && epoch == operationEpoch && expected == expectedScope
    }

    /**
     * The intent number is claimed before waiting on the mutex, so a leave or stop during the wait
     * invalidates it. For example, if intent 7 is claimed and the route is left, the counter
     * becomes 8, the dispatch sees the mismatch and null is returned.
     */
    private suspend fun beginDiscovery(
        expectedScope: SensorsScope,
        routeToken: Long,
        requiresBoundLease: Boolean,
    ): Long? {
        val startEpoch = synchronized(lock) {
            if (!isRouteCurrentLocked(expectedScope, routeToken)) return@synchronized null
            ++discoveryIntentEpoch
        } ?: return null
        val started = command(expectedScope) {
            dispatchDiscoveryStart(expectedScope, routeToken, startEpoch, requiresBoundLease)
        }
        return startEpoch.takeIf {
            started && isDiscoveryIntentCurrent(it, expectedScope, routeToken)
        }
    }

    /**
     * Under lock the intent, route, store scope and, when required, the store lease are all
     * rechecked before the scan starts.
     */
    private fun dispatchDiscoveryStart(
        expectedScope: SensorsScope,
        routeToken: Long,
        discoveryIntent: Long,
        requiresBoundLease: Boolean,
    ): Boolean = synchronized(lock) {
        if (!isDiscoveryIntentCurrentLocked(expectedScope, routeToken, discoveryIntent)) {
            return@synchronized false
        }
        val current = store.state.value
        if (
            current.scope != expectedScope ||
            (requiresBoundLease && current.lease == null)
        ) {
            return@synchronized false
        }
        // Stopping first turns a start during an active scan into a restart.
        adapter.stopUserSetupDiscovery()
        adapter.startUserSetupDiscovery()
        true
    }

    private fun isRouteCurrentLocked(
        expectedScope: SensorsScope,
        routeToken: Long,
    ): Boolean = !adapterClosed &&
        expected == expectedScope &&
        activeRouteToken == routeToken

    private fun isDiscoveryIntentCurrent(
        intent: Long,
        expectedScope: SensorsScope,
        routeToken: Long,
    ): Boolean = synchronized(lock) {
        isDiscoveryIntentCurrentLocked(expectedScope, routeToken, intent)
    }

    private fun isDiscoveryIntentCurrentLocked(
        expectedScope: SensorsScope,
        routeToken: Long,
        intent: Long,
    ): Boolean = isRouteCurrentLocked(expectedScope, routeToken) &&
        discoveryIntentEpoch == intent

    /**
     * withdrawLocked compares the epoch again, so a controller that was already withdrawn under
     * another epoch is left alone.
     */
    private fun withdrawIfCurrent(
        operationEpoch: Long,
        expectedScope: SensorsScope,
    ) {
        synchronized(lock) {
            if (epoch == operationEpoch && expected == expectedScope) {
                withdrawLocked(operationEpoch)
            }
        }
    }

    companion object {
        /**
         * Returns null, rather than a controller, whenever the provider's scope is missing,
         * differs from expectedScope, or changes during setup.
         */
        suspend fun create(
            expectedScope: SensorsScope,
            storeFactory: () -> SensorsStore,
            adapterFactory: () -> BleAdapter,
            scope: CoroutineScope,
            scopeProvider: CaptureDeliveryScopeProvider,
        ): RealSensorsController? {
            // A provider scope that cannot convert to a sensors scope yields null before anything
            // is built.
            val initialScope = scopeProvider.currentScope().toSensorsScopeOrNull() ?: return null
            if (initialScope != expectedScope) return null
            // The store is created outside try, so a failing storeFactory leaves nothing to clean
            // up, while any exit after this point without a controller invalidates it.
            val store = storeFactory()
            var adapter: BleAdapter? = null
            var committed = false
            return try {
                // The scope is rechecked after each setup step because any of them can coincide
                // with a scope change.
                if (!scopeProvider.matches(initialScope)) return null
                adapter = adapterFactory()
                if (!scopeProvider.matches(initialScope)) return null
                store.configure(initialScope)
                if (!scopeProvider.matches(initialScope)) return null
                RealSensorsController(
                    store = store,
                    adapter = requireNotNull(adapter),
                    callerScope = scope,
                    scopeProvider = scopeProvider,
                    initialScope = initialScope,
                ).also { committed = true }
            } finally {
                // Reached on early returns and exceptions alike. Each release is wrapped so that
                // one failure neither skips the other nor replaces a propagating exception.
                if (!committed) {
                    runCatching { adapter?.close() }
                    runCatching { store.invalidate() }
                }
            }
        }
    }
}
