/*
 * Drives Android Bluetooth LE scanning, connection and GATT setup for up to two WT901-family
 * motion sensors, and turns their notifications into sensor packets only while a discovery scope
 * and a binding lease together authorize capture. Public entry points take lifecycleLock to bump
 * epochs, set fences and null the published readiness flows, then post the real work to one lazily
 * created HandlerThread through onWorker. Data moves from scan results into scanCandidates, then
 * into PeripheralConnection objects whose GATT callbacks are filtered by connectionFor, through
 * Wt901FrameParser, and out through dispatchPhysicalPacket to packetSink and the registered
 * subscribers. Readiness, observation and advisory stay null until currentPhysicalAuthority can
 * build an authority from the applied lease, so a scope and a lease with loaded bindings must both
 * be applied before capture. close() marks the adapter closed and posts one last teardown that
 * also quits the worker thread.
 */
package com.renrerel.aigym.core.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid
import com.renrerel.aigym.core.capture.CaptureMode
import com.renrerel.aigym.core.capture.CaptureOwner
import com.renrerel.aigym.core.capture.PhysicalCaptureAuthority
import com.renrerel.aigym.core.capture.PhysicalCaptureInputSource
import com.renrerel.aigym.core.capture.PhysicalCaptureReadiness
import com.renrerel.aigym.telemetry.CaptureSource
import com.renrerel.aigym.telemetry.PhysicalSensorPair
import com.renrerel.aigym.telemetry.RateProvenance
import com.renrerel.aigym.telemetry.SensorIdentity
import com.renrerel.aigym.telemetry.SensorPacket
import com.renrerel.aigym.telemetry.SensorRateValidator
import com.renrerel.aigym.telemetry.SensorSide
import com.renrerel.aigym.telemetry.Wt901FrameParser
import com.renrerel.aigym.telemetry.toRateProvenance
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/** Owns all BLE state on one handler queue. */
class AndroidWt901BleAdapter(
    private val appContext: Context,
    private val permissions: BlePermissionGate,
    private val packetSink: PacketSink,
) : BleAdapter, PhysicalCaptureInputSource, SensorDeviceManagement {
    /**
     * Adapter-wide status for the UI: scanning, candidate list, connecting, connected sides,
     * interruption, permission or Bluetooth problems, and error reasons such as scan_failed_ plus
     * the scan error code.
     */
    private val mutableState = MutableStateFlow<BleAdapterState>(BleAdapterState.Idle)
    override val state: StateFlow<BleAdapterState> = mutableState.asStateFlow()
    /**
     * Holds one snapshot per scope and address; publishPeripherals adds or refreshes identified
     * connections and publishDisconnected removes them, and the scan callback reads these
     * snapshots to recognise previously identified sensors.
     */
    private val peripheralRegistry = ScopedPeripheralRegistry()
    override val peripherals: StateFlow<List<ScopedPeripheralSnapshot>> = peripheralRegistry.snapshots
    /**
     * These three flows are null whenever no physical authority exists; every scope or lease
     * request nulls them synchronously under lifecycleLock before the worker republishes.
     */
    private val mutableReadiness = MutableStateFlow<PhysicalCaptureReadiness?>(null)
    private val mutableSensorObservation = MutableStateFlow<SensorObservationSnapshot?>(null)
    private val mutableSensorAdvisory = MutableStateFlow<SensorAdvisorySnapshot?>(null)
    override val readiness: StateFlow<PhysicalCaptureReadiness?> = mutableReadiness.asStateFlow()
    override val sensorObservation: StateFlow<SensorObservationSnapshot?> =
        mutableSensorObservation
    override val sensorAdvisory: StateFlow<SensorAdvisorySnapshot?> =
        mutableSensorAdvisory
    /**
     * Guards worker creation, the closed flag, the requested scope and lease, their epochs and the
     * fences; publishReadiness and the reconnect paths also re-check authority under it before
     * acting.
     */
    private val lifecycleLock = Any()
    private var worker: Handler? = null
    private var workerThread: HandlerThread? = null
    private var lease: BindingLease? = null
    /**
     * requestedLease alone cannot tell "never requested" from "requested null", so
     * hasRequestedLease lets a first applyBindingLease(null) pass the duplicate check.
     */
    @Volatile private var requestedLease: BindingLease? = null
    @Volatile private var hasRequestedLease = false
    /**
     * Same pairing as the lease fields: hasRequestedDiscoveryScope keeps a first null scope
     * request from being treated as a repeat.
     */
    @Volatile private var requestedDiscoveryScope: BleIdentityDiscoveryScope? = null
    @Volatile private var hasRequestedDiscoveryScope = false
    /**
     * requestedScopeEpoch is bumped on the caller's thread and appliedScopeEpoch catches up on the
     * worker; isDiscoveryCurrent requires them equal, so between a request and its worker run
     * every GATT callback and notification is ignored.
     */
    @Volatile private var requestedScopeEpoch = 0L
    @Volatile private var appliedScopeEpoch = 0L
    /**
     * Stamped into each connection and its callback when created; it is set to the applied scope
     * epoch, so a connection opened under an earlier scope fails connectionFor and
     * isDiscoveryCurrent.
     */
    @Volatile private var connectionEpoch = 0L
    /**
     * Bumped on every scan start and stop; each ScanCallback captures the value it started with,
     * so a start at 5 then a stop at 6 makes any late result carrying 5 be dropped.
     */
    private var scanEpoch = 0L
    /**
     * Per-connection number used to tag setup log lines; it has no effect on connection logic.
     */
    private var nextSetupOrdinal = 0
    @Volatile private var closed = false
    private var scanActive = false
    /**
     * True while the current scan only reconnects bound sensors; it disables automatic connects
     * when no loaded lease exists and turns on probe counting in connectCandidate.
     */
    private var reconnectOnlyScan = false
    private var reconnectTarget: BoundSide? = null
    /**
     * Guard wrapper handed in by reconnectSide or reconnectBoth; connects triggered by that scan
     * run through it so the caller can veto them, and stopScanInternal clears it.
     */
    private var reconnectScanDispatch: ((() -> Boolean) -> Boolean?)? = null
    private var activeScanCallback: ScanCallback? = null
    @Volatile private var identityDiscoveryScope: BleIdentityDiscoveryScope? = null
    /**
     * Set synchronously with the scope request, unlike identityDiscoveryScope which the worker
     * sets later, so scan results and notifications stop matching as soon as a new scope is
     * requested.
     */
    @Volatile private var discoveryScopeFence: BleIdentityDiscoveryScope? = null
    /**
     * Fingerprint of the lease that passed every check in applyBindingLease; null blocks packet
     * dispatch, capture authorization and currentPhysicalAuthority.
     */
    @Volatile private var captureLeaseFence: BleLeaseFingerprint? = null
    /**
     * leaseEpoch counts lease requests; appliedLeaseEpoch and appliedLease record the last request
     * the worker finished, and currentPhysicalAuthority needs both to match the newest request.
     */
    @Volatile private var leaseEpoch = 0L
    @Volatile private var appliedLeaseEpoch = 0L
    @Volatile private var appliedLease: BindingLease? = null
    /**
     * Insertion-ordered so the Candidates list keeps discovery order; a repeated advertisement
     * from one address replaces its entry in place with the newer name and RSSI.
     */
    private val scanCandidates = LinkedHashMap<String, ScanCandidate>()
    /**
     * Addresses in rejectedScanAddresses are ignored for the rest of the current scan;
     * reconnectProbeAttempts counts connect tries per address in a reconnect-only scan;
     * startScanForScope clears both.
     */
    private val rejectedScanAddresses = mutableSetOf<String>()
    private val reconnectProbeAttempts = mutableMapOf<String, Int>()
    /**
     * Keyed by device address; connectCandidate refuses a new entry once MAX_ACTIVE_CONNECTIONS
     * (2) are open.
     */
    private val connections = LinkedHashMap<String, PeripheralConnection>()
    /**
     * Subscriber maps are touched on the worker; their integer keys come from counters incremented
     * under lifecycleLock so tokens stay unique across caller threads.
     */
    private val captureSubscribers = LinkedHashMap<Long, CaptureSubscriber>()
    private val observationSubscribers = LinkedHashMap<Long, ObservationSubscriber>()
    private var nextCaptureSubscriberId = 0L
    private var nextObservationSubscriberId = 0L
    private val streamHealth = BleStreamHealth()
    private val calibrationMonitor = SensorCalibrationMonitor()
    /**
     * Each watchdog loop captures this generation and stops once it changes; healthWatchdogStarted
     * keeps startHealthWatchdog from starting a second loop.
     */
    private var healthWatchdogGeneration = 0L
    private var healthWatchdogStarted = false

    /**
     * Records the requested scope under the lock, then applies it on the worker, tearing down
     * scanning, candidates, connections and peripherals if the applied scope or epoch changed.
     */
    override fun applyIdentityDiscoveryScope(scope: BleIdentityDiscoveryScope?) {
        val epoch: Long
        synchronized(lifecycleLock) {
            // An identical repeat request changes nothing and bumps no epoch, so open connections
            // survive repeated calls with the same scope.
            if (hasRequestedDiscoveryScope && requestedDiscoveryScope == scope) return
            requestedDiscoveryScope = scope
            hasRequestedDiscoveryScope = true
            epoch = ++requestedScopeEpoch
            discoveryScopeFence = scope
            // Clearing the lease fence blocks capture until a lease is applied again;
            // applyBindingLease skips a repeated lease only while the fence is set, so re-sending
            // the same lease after a scope change goes through.
            captureLeaseFence = null
            mutableReadiness.value = null
            mutableSensorObservation.value = null
            mutableSensorAdvisory.value = null
        }

        onWorker {
            // Requests A (epoch 1) and B (epoch 2) are both posted; the epoch-1 task finds
            // requestedScopeEpoch 2 and returns, so only B is applied.
            if (!isLatestRequestedScope(scope, epoch)) return@onWorker
            // Comparing epochs as well as scopes means a quick A, B, A sequence still tears down:
            // the final task sees scope A unchanged but appliedScopeEpoch differs.
            val changed = identityDiscoveryScope != scope || appliedScopeEpoch != epoch
            identityDiscoveryScope = scope
            appliedScopeEpoch = epoch
            // Connections created from here on carry this epoch; earlier ones now fail
            // isDiscoveryCurrent.
            connectionEpoch = epoch
            if (changed) {
                stopScanInternal()
                scanCandidates.clear()
                // Iterates a copy because the map is cleared right after; each connection is
                // unpublished before close resets its side and identity.
                connections.values.toList().forEach { connection ->
                    publishDisconnected(connection)
                    connection.close()
                }
                connections.clear()
                peripheralRegistry.clear()
            }
            // A null scope leaves nothing to scan or connect for; startScanForScope and
            // connectCandidate also refuse with this state.
            if (scope == null) mutableState.value = BleAdapterState.BindingUnavailable
        }
    }

    /**
     * Stores the requested lease under the lock, then on the worker reconciles connections, resets
     * stream health and, when checks pass, sets the capture fence that unlocks authority and
     * packet dispatch.
     */
    override fun applyBindingLease(lease: BindingLease?) {
        val expected: Long
        synchronized(lifecycleLock) {
            // A repeat of the same lease is skipped only while a capture fence exists; with no
            // fence the request is reapplied so authority can be rebuilt.
            if (hasRequestedLease && requestedLease == lease && captureLeaseFence != null) return
            hasRequestedLease = true
            requestedLease = lease
            expected = ++leaseEpoch
            captureLeaseFence = null
            mutableReadiness.value = null
            mutableSensorObservation.value = null
            mutableSensorAdvisory.value = null
        }
        onWorker {
            // A newer applyBindingLease has been requested since this task was posted; that later
            // task will do the work.
            if (expected != leaseEpoch) return@onWorker
            this@AndroidWt901BleAdapter.lease = lease
            // A non-null lease for another account, athlete or generation than the applied scope
            // drops every connection; a null or matching lease lets each connection re-derive its
            // side in reconcileConnections.
            if (!leaseMatchesAppliedDiscoveryScope(lease) && lease != null) {
                connections.values.toList().forEach { connection ->
                    publishDisconnected(connection)
                    connection.close()
                }
                connections.clear()
            } else {
                reconcileConnections(lease)
            }
            // All stream health is cleared and the watchdog generation bumped so a running loop
            // stops; it restarts below if connections remain.
            resetStreamHealth(null)
            healthWatchdogGeneration += 1L
            healthWatchdogStarted = false
            mutableReadiness.value = null
            // The fence is set only for a matching lease whose backend bindings are loaded;
            // otherwise the lease is still recorded as applied but capture stays blocked.
            if (
                expected == leaseEpoch &&
                leaseMatchesAppliedDiscoveryScope(lease) &&
                lease?.backendBindingsLoaded == true
            ) {
                // Re-checked under the lock because the caller's thread may have requested another
                // lease while this task was running.
                synchronized(lifecycleLock) {
                    if (
                        expected == leaseEpoch &&
                        requestedLease == lease &&
                        leaseMatchesAppliedDiscoveryScope(lease)
                    ) {
                        appliedLease = lease
                        appliedLeaseEpoch = expected
                        captureLeaseFence = BleLeaseFingerprint.from(lease)
                    }
                }
            } else {
                synchronized(lifecycleLock) {
                    if (expected == leaseEpoch && requestedLease == lease) {
                        appliedLease = lease
                        appliedLeaseEpoch = expected
                    }
                }
            }
            // Without loaded bindings the adapter reports BindingUnavailable, though setup
            // discovery can still run.
            mutableState.value = if (lease?.backendBindingsLoaded == true) {
                BleAdapterState.Idle
            } else {
                BleAdapterState.BindingUnavailable
            }
            publishReadiness(Instant.now())
            if (connections.isNotEmpty()) startHealthWatchdog()
        }
    }

    /**
     * User-initiated scan; with no loaded lease, results auto-connect until two connections are
     * open.
     */
    override fun startUserSetupDiscovery() = onWorker {
        startScanForScope(reconnectOnly = false)
    }

    /**
     * Restarts scanning under the applied scope; each early return leaves a state explaining why
     * no scan runs.
     */
    private fun startScanForScope(
        reconnectOnly: Boolean,
        target: BoundSide? = null,
        guardedDispatch: ((() -> Boolean) -> Boolean?)? = null,
    ) {
        // Stopping first retires the previous callback and epoch, so results from an earlier scan
        // cannot mix into this one.
        stopScanInternal()
        val scope = identityDiscoveryScope
        if (scope == null) { mutableState.value = BleAdapterState.BindingUnavailable; return }
        if (!permissions.hasScanPermission()) {
            mutableState.value = BleAdapterState.PermissionRequired
            return
        }
        val adapter = bluetoothAdapterOrNull() ?: run {
            mutableState.value = BleAdapterState.BluetoothUnavailable
            return
        }
        val scanner = adapter.bluetoothLeScanner ?: run {
            mutableState.value = BleAdapterState.BluetoothUnavailable
            return
        }
        // Per-scan bookkeeping: rejections and probe counts from a previous scan do not carry
        // over.
        scanCandidates.clear()
        rejectedScanAddresses.clear()
        reconnectProbeAttempts.clear()
        this.reconnectOnlyScan = reconnectOnly
        this.reconnectTarget = target
        reconnectScanDispatch = guardedDispatch
        val epoch = ++scanEpoch
        // The callback captures this scope and epoch and checks both on every result.
        val callback = scanCallbackFor(scope, epoch)
        activeScanCallback = callback
        try {
            // Hardware filtering on the same service UUID that configureServices later requires,
            // in low-latency mode.
            scanner.startScan(
                listOf(
                    ScanFilter.Builder()
                        .setServiceUuid(
                            ParcelUuid(
                                UUID.fromString("0000FFE5-0000-1000-8000-00805F9A34FB")
                            )
                        )
                        .build()
                ),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback,
            )
        }
        catch (_: SecurityException) {
            // Stopping bumps the epoch so a callback the platform may still invoke is ignored.
            stopScanInternal()
            mutableState.value = BleAdapterState.PermissionRequired
            return
        }
        scanActive = true
        mutableState.value = BleAdapterState.Scanning
    }

    override fun stopUserSetupDiscovery() = onWorker { stopScanInternal() }
    override fun connectUserSelectedCandidate(address: String) =
        onWorker { connectCandidate(address) }

    /**
     * Connects to a candidate from the current scan; the guards run in order: scope, connect
     * permission, known candidate, free slot, probe budget.
     */
    private fun connectCandidate(address: String) {
        val scope = identityDiscoveryScope
        if (scope == null) { mutableState.value = BleAdapterState.BindingUnavailable; return }
        if (!permissions.hasConnectPermission()) {
            mutableState.value = BleAdapterState.PermissionRequired
            return
        }
        // Addresses not seen in the current scan are ignored without any state change.
        val candidate = scanCandidates[address] ?: return
        if (address in connections || connections.size >= MAX_ACTIVE_CONNECTIONS) return
        // In reconnect-only scans an address gets at most MAX_RECONNECT_PROBE_ATTEMPTS (2)
        // connects per scan: counts 0 and 1 are allowed and become 1 and 2, while at 2 the address
        // is rejected for the rest of the scan.
        if (reconnectOnlyScan) {
            val attempts = reconnectProbeAttempts[address] ?: 0
            if (attempts >= MAX_RECONNECT_PROBE_ATTEMPTS) {
                rejectedScanAddresses += address
                return
            }
            reconnectProbeAttempts[address] = attempts + 1
        }
        mutableState.value = BleAdapterState.Connecting(address)
        // Lease fingerprint, scope and epoch are captured into the callback so every GATT event
        // can be matched against the connection that created it.
        val fingerprint = BleLeaseFingerprint.from(lease)
        val epoch = connectionEpoch
        val ordinal = ++nextSetupOrdinal
        val callback = scopedCallback(address, scope, epoch, fingerprint)
        val gatt = try {
            // Direct connect (autoConnect false) over the LE transport.
            candidate.device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (_: SecurityException) {
            null
        }
        setupLog(ordinal, "connect_start success=${gatt != null}")
        if (gatt == null) {
            mutableState.value = BleAdapterState.Error("gatt_connect_unavailable")
            return
        }
        // Set only after connectGatt returns; connectionFor requires callback.expectedGatt to be
        // this gatt, so any callback arriving before this assignment and the map insert is
        // dropped.
        callback.expectedGatt = gatt
        connections[address] = PeripheralConnection(
            address, candidate.displayName, candidate.addressType, ordinal, scope, epoch, fingerprint, gatt,
            callback, scanEpoch, reconnectOnlyScan, reconnectTarget,
        )
        // Starts periodic readiness publishing once at least one connection exists; repeat calls
        // are ignored while a loop runs.
        startHealthWatchdog()
    }

    /**
     * Routes scan-triggered connects through the reconnect guard when one is set; the lambda
     * returns true to report the connect was attempted.
     */
    private fun connectCandidateForCurrentScan(address: String) {
        val dispatch = reconnectScanDispatch
        if (dispatch == null) {
            connectCandidate(address)
            return
        }
        dispatch {
            connectCandidate(address)
            true
        }
    }

    override fun disconnectAll() = onWorker { disconnectAllInternal(clearCapture = false) }

    /**
     * Starts a reconnect-only scan, provided a lease with loaded bindings and a pair exists, it
     * matches the applied scope on account, athlete and generation, and scan permission is held.
     */
    override fun reconnectBoundPair() = onWorker {
        val boundLease = lease?.takeIf { it.backendBindingsLoaded && it.pair != null } ?: return@onWorker
        val scope = identityDiscoveryScope ?: return@onWorker
        if (
            scope.accountScopeKey != boundLease.accountScopeKey ||
            scope.athleteId != boundLease.athleteId ||
            scope.generation != boundLease.generation ||
            !permissions.hasScanPermission()
        ) return@onWorker
        reconnectOnlyScan = true
        startScanForScope(reconnectOnly = true)
    }

    /**
     * Re-checks permissions and the Bluetooth adapter after an environment change; losing either
     * tears everything down, while recovery only lifts the adapter out of the PermissionRequired
     * or BluetoothUnavailable states.
     */
    override fun refreshEnvironment() = onWorker {
        if (!permissions.hasScanPermission() || !permissions.hasConnectPermission()) {
            captureLeaseFence = null
            disconnectAllInternal(clearCapture = false)
            mutableReadiness.value = null
            mutableState.value = BleAdapterState.PermissionRequired
            return@onWorker
        }
        val available = bluetoothAdapterOrNull() != null
        if (!available) {
            captureLeaseFence = null
            disconnectAllInternal(clearCapture = false)
            mutableReadiness.value = null
            mutableState.value = BleAdapterState.BluetoothUnavailable
        } else if (
            mutableState.value is BleAdapterState.PermissionRequired ||
            mutableState.value is BleAdapterState.BluetoothUnavailable
        ) {
            mutableState.value = if (lease?.backendBindingsLoaded == true) {
                BleAdapterState.Idle
            } else {
                BleAdapterState.BindingUnavailable
            }
        }
    }

    /**
     * Fire-and-forget calibration for the first capture-authorized connection on that side;
     * nothing happens if none is authorized.
     */
    override fun calibrateAccelerometer(side: BoundSide) = onWorker {
        connections.values.firstOrNull { it.side == side && it.isCaptureAuthorized() }
            ?.calibrateAccelerometer()
    }

    /**
     * Returns false at once unless the latest observation belongs to this authority and lists the
     * side as connected; otherwise resumes on the worker with whether an authorized connection
     * took the calibration request.
     */
    override suspend fun calibrateAccelerometer(
        authority: PhysicalCaptureAuthority,
        side: SensorSide,
        guardedDispatch: ((() -> Boolean) -> Boolean?),
    ): Boolean = suspendCancellableCoroutine { continuation ->
        val observation = sensorObservation.value
        if (
            side == SensorSide.UNKNOWN ||
            observation == null ||
            observation.authority != authority ||
            side !in observation.connectedSides
        ) {
            continuation.resume(false)
            return@suspendCancellableCoroutine
        }
        // A post that fails or no worker after close yields false; otherwise the posted block
        // resumes exactly once.
        val started = workerHandlerOrNull(create = true)?.post {
            val accepted = side.toBoundSideOrNull()?.let { boundSide ->
                connections.values
                    .firstOrNull { it.side == boundSide && it.isCaptureAuthorized() }
                    ?.also { it.calibrateAccelerometer(guardedDispatch) }
                    ?.let { true }
            } ?: false
            continuation.resume(accepted)
        } == true
        if (!started) continuation.resume(false)
    }

    /**
     * True means the request was queued, not that a reconnect happened; authority is checked here
     * and again inside the guard under lifecycleLock, since the lease may change while the task
     * waits.
     */
    override fun reconnectSide(
        authority: PhysicalCaptureAuthority,
        side: SensorSide,
        disconnectFirst: Boolean,
        guardedDispatch: ((() -> Boolean) -> Boolean?),
    ): Boolean {
        if (side == SensorSide.UNKNOWN || currentPhysicalAuthority() != authority) return false
        onWorker {
            val target = side.toBoundSideOrNull() ?: return@onWorker
            guardedDispatch {
                synchronized(lifecycleLock) {
                    if (currentPhysicalAuthority() != authority) return@synchronized false
                    // Removing the side's connection first lets the reconnect scan fill the freed
                    // slot; publishReadiness then finds no exact pair and nulls readiness.
                    if (disconnectFirst) {
                        connections.values.firstOrNull { it.side == target }?.let { connection ->
                            publishDisconnected(connection)
                            connection.close()
                            connections.remove(connection.address)
                        }
                    }
                    publishReadiness(Instant.now())
                    startScanForScope(
                        reconnectOnly = true,
                        target = target,
                        guardedDispatch = guardedDispatch,
                    )
                    true
                }
            }
        }
        return true
    }

    /**
     * Like reconnectSide but drops both connections and scans with no target, so either bound
     * sensor is accepted.
     */
    override fun reconnectBoth(
        authority: PhysicalCaptureAuthority,
        guardedDispatch: ((() -> Boolean) -> Boolean?),
    ): Boolean {
        if (currentPhysicalAuthority() != authority) return false
        onWorker {
            guardedDispatch {
                synchronized(lifecycleLock) {
                    if (currentPhysicalAuthority() != authority) return@synchronized false
                    disconnectAllInternal(clearCapture = false)
                    // disconnectAllInternal does not touch the lease, so this check normally
                    // passes; it is kept inside the lock with the earlier one.
                    if (currentPhysicalAuthority() == authority) {
                        startScanForScope(
                            reconnectOnly = true,
                            target = null,
                            guardedDispatch = guardedDispatch,
                        )
                    }
                    true
                }
            }
        }
        return true
    }

    /**
     * Clears stream-health history for all sides so current connection issues disappear from the
     * advisory, then republishes.
     */
    override fun resetAdvisory(authority: PhysicalCaptureAuthority) = onWorker {
        if (currentPhysicalAuthority() != authority) return@onWorker
        streamHealth.clear(null)
        publishReadiness(Instant.now())
    }

    /**
     * Registers an observation listener, optionally for one side; the returned closer flips the
     * fence at once, so dispatch stops even before the removal task runs on the worker.
     */
    override fun subscribeSensorPackets(
        expected: PhysicalCaptureAuthority,
        side: SensorSide?,
        onPacket: (SensorPacket) -> Unit,
    ): AutoCloseable {
        val token = synchronized(lifecycleLock) {
            ++nextObservationSubscriberId
        }
        val closedFence = SubscriberClosedFence()
        onWorker {
            // If the closer ran before this task, the subscriber is never added.
            if (!closed && !closedFence.isClosed) {
                observationSubscribers[token] = ObservationSubscriber(
                    expected,
                    side,
                    onPacket,
                    closedFence,
                )
            }
        }
        return AutoCloseable {
            closedFence.close()
            onWorker { observationSubscribers.remove(token) }
        }
    }

    /**
     * Answers on the worker after every task already queued there has run, so the result reflects
     * pending scope and lease changes; with no worker yet it returns false without creating one.
     */
    override suspend fun prepareTimeline(expected: PhysicalCaptureAuthority): Boolean =
        suspendCancellableCoroutine { continuation ->
            val started = workerHandlerOrNull(create = false)?.post {
                continuation.resume(currentPhysicalAuthority() == expected)
            } == true
            if (!started) continuation.resume(false)
        }

    /**
     * Registers a capture listener that gets every packet matching its authority, from both sides.
     */
    override fun subscribe(
        expected: PhysicalCaptureAuthority,
        onPacket: (SensorPacket) -> Unit,
    ): AutoCloseable {
        val token = synchronized(lifecycleLock) {
            ++nextCaptureSubscriberId
        }
        val closedFence = SubscriberClosedFence()
        onWorker {
            if (!closed && !closedFence.isClosed) {
                captureSubscribers[token] = CaptureSubscriber(expected, onPacket, closedFence)
            }
        }
        return AutoCloseable {
            closedFence.close()
            onWorker { captureSubscribers.remove(token) }
        }
    }

    /**
     * Marks the adapter closed under the lock and posts a final teardown straight to the handler,
     * because tasks routed through onWorker are skipped once closed is set.
     */
    override fun close() {
        val active = synchronized(lifecycleLock) {
            if (closed) return
            closed = true
            captureLeaseFence = null
            discoveryScopeFence = null
            mutableReadiness.value = null
            mutableSensorObservation.value = null
            mutableSensorAdvisory.value = null
            worker
        } ?: return
        active.post {
            try {
                disconnectAllInternal(clearCapture = false)
                captureSubscribers.clear()
                observationSubscribers.clear()
                mutableReadiness.value = null
                mutableSensorObservation.value = null
                mutableSensorAdvisory.value = null
            } finally {
                synchronized(lifecycleLock) {
                    workerThread?.quitSafely()
                    workerThread = null
                    worker = null
                }
            }
        }
    }

    /** Runs [action] on the GATT worker; a revoked permission tears every connection down. */
    private fun onWorker(action: () -> Unit) {
        // Returns silently after close; no new thread is created once closed.
        val handler = workerHandlerOrNull(create = true) ?: return
        handler.post {
            // Tasks queued before close() ran are dropped when they reach the front of the queue.
            if (closed) return@post
            try {
                action()
            } catch (_: SecurityException) {
                // Any SecurityException from a worker task is treated as revoked permission:
                // capture is fenced off and every connection dropped.
                captureLeaseFence = null
                disconnectAllInternal(clearCapture = false)
                mutableState.value = BleAdapterState.PermissionRequired
            }
        }
    }

    /**
     * Creates the handler thread on first demand; create=false lets callers probe without starting
     * one.
     */
    private fun workerHandlerOrNull(create: Boolean): Handler? = synchronized(lifecycleLock) {
        if (closed) return null
        worker ?: if (create) {
            HandlerThread("AiGymBleGatt").also { it.start() }.let { thread ->
                Handler(thread.looper).also {
                    workerThread = thread
                    worker = it
                }
            }
        } else {
            null
        }
    }

    /**
     * A disabled adapter also yields null, so "unavailable" covers Bluetooth switched off.
     */
    private fun bluetoothAdapterOrNull(): BluetoothAdapter? =
        try {
            (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
                ?.adapter
                ?.takeIf { it.isEnabled }
        } catch (_: SecurityException) {
            null
        }

    /**
     * Always bumps the scan epoch, even with no active scan, so every outstanding scan callback
     * goes stale.
     */
    private fun stopScanInternal() {
        scanEpoch += 1L
        try {
            // stopScan is called only with scan permission and a live scan; the local flags are
            // reset either way.
            if (scanActive && permissions.hasScanPermission()) {
                activeScanCallback?.let {
                    bluetoothAdapterOrNull()?.bluetoothLeScanner?.stopScan(it)
                }
            }
        } catch (_: SecurityException) {
            mutableState.value = BleAdapterState.PermissionRequired
        }
        scanActive = false
        activeScanCallback = null
        reconnectTarget = null
        reconnectScanDispatch = null
        // Leaves the UI on the candidate list rather than the Scanning state when results exist;
        // with no candidates the previous state stays.
        if (scanCandidates.isNotEmpty()) {
            mutableState.value = BleAdapterState.Candidates(
                scanCandidates.map { (address, candidate) ->
                    BleCandidate(address, candidate.displayName, candidate.rssi)
                }
            )
        }
    }

    /**
     * Stops scanning and closes every connection; clearCapture additionally reports an
     * interruption with no side.
     */
    private fun disconnectAllInternal(clearCapture: Boolean) {
        stopScanInternal()
        connections.values.toList().forEach { connection ->
            publishDisconnected(connection)
            connection.close()
        }
        connections.clear()
        resetStreamHealth(null)
        // Bumping the generation ends any watchdog loop waiting in the handler queue.
        healthWatchdogGeneration += 1L
        healthWatchdogStarted = false
        mutableReadiness.value = null
        mutableSensorObservation.value = null
        mutableSensorAdvisory.value = null
        if (clearCapture) mutableState.value = BleAdapterState.Interrupted(null)
    }


    /**
     * A connection or notification is current only if all three copies of the scope agree, the
     * worker has applied the newest scope request and the epoch is the applied connection epoch.
     */
    private fun isDiscoveryCurrent(scope: BleIdentityDiscoveryScope?, epoch: Long): Boolean =
        !closed &&
            discoveryScopeFence == scope &&
            identityDiscoveryScope == scope &&
            requestedDiscoveryScope == scope &&
            appliedScopeEpoch == requestedScopeEpoch &&
            epoch == connectionEpoch

    /**
     * Used before applying a scope: no newer scope request may have been made since this one.
     */
    private fun isLatestRequestedScope(scope: BleIdentityDiscoveryScope?, epoch: Long): Boolean =
        !closed && requestedDiscoveryScope == scope && epoch == requestedScopeEpoch

    /**
     * With no applied scope only a null lease matches; with a scope a null lease matches, and a
     * non-null lease must agree on account, athlete and generation while the scope request is
     * fully applied.
     */
    private fun leaseMatchesAppliedDiscoveryScope(candidate: BindingLease?): Boolean {
        val scope = identityDiscoveryScope
        if (scope == null) return candidate == null
        return candidate == null ||
            candidate.accountScopeKey == scope.accountScopeKey &&
            candidate.athleteId == scope.athleteId &&
            candidate.generation == scope.generation &&
            requestedDiscoveryScope == scope &&
            appliedScopeEpoch == requestedScopeEpoch
    }

    /**
     * Connections that cannot keep or derive a valid side under the new lease are closed and
     * removed; a null or unpaired lease keeps them open without a side.
     */
    private fun reconcileConnections(currentLease: BindingLease?) {
        connections.values.toList().forEach { connection ->
            if (!connection.reconcileLease(currentLease)) {
                publishDisconnected(connection)
                connection.close()
                connections.remove(connection.address)
            }
        }
    }

    /**
     * Maps a GATT callback to its connection only if the map entry is still the same object, gatt
     * and callback, with the same scope, epoch and lease fingerprint, and discovery is current;
     * otherwise the event is discarded.
     */
    private fun connectionFor(
        gatt: BluetoothGatt,
        address: String,
        scope: BleIdentityDiscoveryScope,
        epoch: Long,
        fingerprint: BleLeaseFingerprint?,
    ): PeripheralConnection? {
        val connection = connections[address]
        return if (
            connection != null &&
            connection.gatt === gatt &&
            connection.callback.expectedGatt === gatt &&
            connection.scope == scope &&
            connection.epoch == epoch &&
            connection.fingerprint == fingerprint &&
            isDiscoveryCurrent(scope, epoch)
        ) {
            connection
        } else {
            null
        }
    }

    /**
     * Connections without a resolved identity are not published; identified ones are published
     * even without a side.
     */
    private fun publishPeripherals() {
        connections.values.forEach { connection ->
            val resolvedIdentity = connection.identity ?: return@forEach
            peripheralRegistry.connected(
                connection.scope,
                connection.address,
                resolvedIdentity.value,
                resolvedIdentity.provenance,
                connection.displayName,
                connection.batteryPercent,
                connection.side,
            )
        }
    }

    private fun publishDisconnected(connection: PeripheralConnection) {
        peripheralRegistry.disconnected(connection.scope, connection.address)
    }
    /**
     * The identity check makes repeat failures for a connection that was already replaced or
     * removed do nothing.
     */
    private fun failConnection(connection: PeripheralConnection, reason: String) {
        if (connections[connection.address] !== connection) return
        setupLog(connection.ordinal, "failure reason=$reason")
        connections.remove(connection.address)
        // Only the failed side's stream health is cleared, but the calibration monitor is reset as
        // a whole.
        connection.side?.let(::resetStreamHealth)
        publishDisconnected(connection)
        connection.close()
        mutableState.value = BleAdapterState.Error(reason)
        publishReadiness(Instant.now())
    }

    /**
     * A null side clears stream health for both sides; the calibration monitor and advisory reset
     * regardless of side.
     */
    private fun resetStreamHealth(side: BoundSide?) {
        streamHealth.clear(side)
        calibrationMonitor.reset()
        mutableSensorAdvisory.value = null
    }

    private fun ingestStreamHealth(packet: SensorPacket) {
        val logicalSide = packet.side.toBoundSideOrNull() ?: return
        streamHealth.ingest(logicalSide, packet)
        calibrationMonitor.ingest(packet)
    }

    /**
     * Builds the capture authority only when the applied lease has loaded bindings, its
     * fingerprint equals the fence, it is both the requested and applied lease at the newest
     * epoch, it matches the scope, and it names a pair and kit.
     */
    private fun currentPhysicalAuthority(): PhysicalCaptureAuthority? {
        val current = lease?.takeIf { it.backendBindingsLoaded } ?: return null
        if (
            captureLeaseFence != BleLeaseFingerprint.from(current) ||
            requestedLease != current ||
            appliedLease != current ||
            appliedLeaseEpoch != leaseEpoch
        ) return null
        if (!leaseMatchesAppliedDiscoveryScope(current)) return null
        val pair = current.pair ?: return null
        val kit = BleLeaseFingerprint.selectedKitUuid(current) ?: return null
        // Any exception while constructing the owner or the authority is treated as no authority.
        val owner = runCatching {
            CaptureOwner(current.accountScopeKey, current.athleteId, CaptureMode.REAL)
        }.getOrNull() ?: return null
        return runCatching {
            PhysicalCaptureAuthority(
                owner,
                current.generation,
                kit,
                PhysicalSensorPair(
                    pair.leftHardwareIdentifier,
                    pair.rightHardwareIdentifier,
                ),
            )
        }.getOrNull()
    }

    /**
     * Publishes observation and advisory for the current authority, then readiness only when both
     * bound sensors are connected with matching identities; a missing authority nulls all three
     * flows.
     */
    private fun publishReadiness(now: Instant, interruptedSide: BoundSide? = null) {
        val authority = currentPhysicalAuthority()
        if (authority == null) {
            mutableReadiness.value = null
            mutableSensorObservation.value = null
            mutableSensorAdvisory.value = null
            return
        }
        // A side counts as observed only when its connection's identity equals the authority's
        // identity for that side, compared case-insensitively.
        val observedSides = connections.values
            .mapNotNull { connection ->
                val logicalSide = connection.side ?: return@mapNotNull null
                val identityValue = connection.identity?.value ?: return@mapNotNull null
                val matchesAuthority = when (logicalSide) {
                    BoundSide.LEFT -> identityValue.equals(
                        authority.pair.leftIdentity,
                        ignoreCase = true,
                    )
                    BoundSide.RIGHT -> identityValue.equals(
                        authority.pair.rightIdentity,
                        ignoreCase = true,
                    )
                }
                if (matchesAuthority) logicalSide.toTelemetrySide() else null
            }
            .toSet()
        // Re-checked under the lock so a lease or scope change made meanwhile on another thread is
        // not overwritten with stale data.
        val published = synchronized(lifecycleLock) {
            if (closed || currentPhysicalAuthority() != authority) return@synchronized false
            mutableSensorObservation.value = SensorObservationSnapshot(authority, observedSides)
            mutableSensorAdvisory.value = SensorAdvisorySnapshot(
                authority,
                streamHealth.connectionIssues(now),
                calibrationMonitor.suspects(),
            )
            true
        }
        if (!published) return
        if (!hasExactBoundPair(authority)) {
            mutableReadiness.value = null
            return
        }
        val streamsPresent = streamHealth.requiredStreamsPresent(now)
        val rateMismatched = streamHealth.rateMismatched()
        // Stale when required streams are missing or their rates disagree, so a present but
        // mismatched stream still marks readiness stale.
        val stale = !streamsPresent || rateMismatched
        val captureConnections = connections.values.filter { it.side != null }
        // Requires live height support on every capture connection.
        val hasLiveHeight = captureConnections.all { it.transportProfile.liveHeightAvailable }
        mutableReadiness.value = PhysicalCaptureReadiness(
            authority,
            streamsPresent,
            stale,
            interruptedSide?.toTelemetrySide(),
            hasLiveHeight,
        )
    }

    /**
     * True only for exactly two identified connections on distinct sides, each matching its bound
     * identity; for example two LEFT connections give a side set of size 1 and fail.
     */
    private fun hasExactBoundPair(authority: PhysicalCaptureAuthority): Boolean {
        val assignedIdentities = connections.values.mapNotNull { connection ->
            val side = connection.side ?: return@mapNotNull null
            val hardwareIdentity = connection.identity?.value ?: return@mapNotNull null
            side to hardwareIdentity
        }
        if (assignedIdentities.size != 2 || assignedIdentities.map { it.first }.toSet().size != 2) {
            return false
        }
        return assignedIdentities.all { (side, hardwareIdentity) ->
            when (side) {
                BoundSide.LEFT -> hardwareIdentity.equals(
                    authority.pair.leftIdentity,
                    ignoreCase = true,
                )
                BoundSide.RIGHT -> hardwareIdentity.equals(
                    authority.pair.rightIdentity,
                    ignoreCase = true,
                )
            }
        }
    }

    /**
     * The sink receives every packet under a valid fence and authority; each subscriber also needs
     * its own authority to be current and the packet identity to match that authority's side.
     */
    private fun dispatchPhysicalPacket(packet: SensorPacket) {
        if (
            closed ||
            captureLeaseFence != BleLeaseFingerprint.from(lease) ||
            currentPhysicalAuthority() == null
        ) return
        packetSink.onPacket(packet)
        // Authority is re-evaluated per subscriber so one registered under an earlier authority
        // gets nothing.
        captureSubscribers.values.toList().forEach { subscriber ->
            if (
                !subscriber.closedFence.isClosed &&
                currentPhysicalAuthority() == subscriber.authority &&
                packetMatchesAuthority(packet, subscriber.authority)
            ) {
                subscriber.onPacket(packet)
            }
        }
        observationSubscribers.values.toList().forEach { subscriber ->
            if (
                !subscriber.closedFence.isClosed &&
                currentPhysicalAuthority() == subscriber.authority &&
                (subscriber.side == null || subscriber.side == packet.side) &&
                packetMatchesAuthority(packet, subscriber.authority)
            ) {
                subscriber.onPacket(packet)
            }
        }
    }

    /**
     * Only physical-source packets whose identity matches the authority's identity for their side
     * pass; UNKNOWN side never passes.
     */
    private fun packetMatchesAuthority(
        packet: SensorPacket,
        authority: PhysicalCaptureAuthority,
    ): Boolean {
        return when (packet.side) {
            SensorSide.LEFT -> packet.source == CaptureSource.PHYSICAL &&
                packet.identity?.value?.equals(
                    authority.pair.leftIdentity,
                    ignoreCase = true,
                ) == true
            SensorSide.RIGHT -> packet.source == CaptureSource.PHYSICAL &&
                packet.identity?.value?.equals(
                    authority.pair.rightIdentity,
                    ignoreCase = true,
                ) == true
            SensorSide.UNKNOWN -> false
        }
    }
    /**
     * Republishes readiness every HEALTH_WATCHDOG_MILLIS so staleness shows up even when packets
     * stop arriving; the loop reschedules itself until stopped or its generation changes.
     */
    private fun startHealthWatchdog() {
        if (healthWatchdogStarted || closed) return
        healthWatchdogStarted = true
        healthWatchdogGeneration += 1L
        val generation = healthWatchdogGeneration
        fun schedule(handler: Handler) {
            handler.postDelayed({
                if (!healthWatchdogStarted || closed || generation != healthWatchdogGeneration) return@postDelayed
                publishReadiness(Instant.now())
                schedule(handler)
            }, HEALTH_WATCHDOG_MILLIS)
        }
        // With no worker yet, no loop is scheduled though the started flag stays set until the
        // next reset.
        worker?.let(::schedule)
    }
    private fun scanCallbackFor(scope: BleIdentityDiscoveryScope, epoch: Long): ScanCallback =
        object : ScanCallback() {
            // Results from a stopped scan, an older scan epoch or a replaced scope are dropped
            // before any state changes.
            override fun onScanResult(callbackType: Int, result: ScanResult) = onWorker {
                if (
                    !scanActive ||
                    identityDiscoveryScope != scope ||
                    discoveryScopeFence != scope ||
                    scanEpoch != epoch
                ) return@onWorker
                if (result.device.address in rejectedScanAddresses) return@onWorker
                val deviceName = try {
                    result.device.name
                } catch (_: SecurityException) {
                    null
                }
                val name = Wt901IdentityPolicy.preferredName(
                    deviceName,
                    result.scanRecord?.deviceName,
                )
                // The observed address type is read only on API 35 and later; earlier releases
                // record UNKNOWN.
                val addressType = if (Build.VERSION.SDK_INT >= 35) {
                    try {
                        when (result.device.addressType) {
                            BluetoothDevice.ADDRESS_TYPE_PUBLIC -> ObservedAddressType.PUBLIC
                            BluetoothDevice.ADDRESS_TYPE_RANDOM -> ObservedAddressType.RANDOM
                            else -> ObservedAddressType.UNKNOWN
                        }
                    } catch (_: SecurityException) {
                        ObservedAddressType.UNKNOWN
                    }
                } else {
                    ObservedAddressType.UNKNOWN
                }
                scanCandidates[result.device.address] = ScanCandidate(
                    device = result.device,
                    displayName = name,
                    addressType = addressType,
                    rssi = result.rssi,
                )
                mutableState.value = BleAdapterState.Candidates(
                    scanCandidates.map { (address, candidate) ->
                        BleCandidate(address, candidate.displayName, candidate.rssi)
                    }
                )
                // With no loaded lease and pair this is setup discovery: any result is connected
                // until two connections exist, unless the scan is reconnect-only.
                val currentLease = lease?.takeIf { it.backendBindingsLoaded && it.pair != null }
                    ?: run {
                        if (!reconnectOnlyScan && connections.size < MAX_ACTIVE_CONNECTIONS) {
                            connectCandidate(result.device.address)
                        }
                        return@onWorker
                    }
                val currentPair = currentLease.pair ?: return@onWorker
                // A lease for another account, athlete or generation than this scan's scope yields
                // no connects.
                if (scope.accountScopeKey != currentLease.accountScopeKey ||
                    scope.athleteId != currentLease.athleteId ||
                    scope.generation != currentLease.generation
                ) return@onWorker
                if (reconnectOnlyScan && currentPhysicalAuthority() == null) return@onWorker
                // Looks up a sensor identified earlier at this address in this scope whose binding
                // identifier is one of the pair's two identifiers.
                val knownIdentity = peripherals.value.firstOrNull {
                    it.scope == scope &&
                        it.address == result.device.address &&
                        (
                            it.bindingIdentifier.equals(currentPair.leftHardwareIdentifier, ignoreCase = true) ||
                                it.bindingIdentifier.equals(currentPair.rightHardwareIdentifier, ignoreCase = true)
                        )
                }?.bindingIdentifier
                // Unknown sensors are still connected as probes, since their identity can only be
                // read over GATT; completeIdentity accepts or rejects them afterwards.
                if (knownIdentity == null) {
                    if (connections.size < MAX_ACTIVE_CONNECTIONS) {
                        connectCandidateForCurrentScan(result.device.address)
                    }
                    return@onWorker
                }
                // With no target the let block is skipped and null != false holds, so either side
                // connects; with a target only the matching side's identifier connects.
                if (reconnectTarget?.let {
                        val pair = currentLease.pair ?: return@let false
                        when (it) {
                            BoundSide.LEFT -> knownIdentity.equals(
                                pair.leftHardwareIdentifier,
                                ignoreCase = true,
                            )
                            BoundSide.RIGHT -> knownIdentity.equals(
                                pair.rightHardwareIdentifier,
                                ignoreCase = true,
                            )
                        }
                    } != false
                ) {
                    connectCandidateForCurrentScan(result.device.address)
                }
            }

            // Only the scan that failed is torn down; a failure from a superseded scan or scope is
            // ignored.
            override fun onScanFailed(errorCode: Int) = onWorker {
                if (identityDiscoveryScope != scope || discoveryScopeFence != scope || scanEpoch != epoch) {
                    return@onWorker
                }
                scanActive = false
                activeScanCallback = null
                scanEpoch++
                reconnectTarget = null
                reconnectScanDispatch = null
                mutableState.value = BleAdapterState.Error("scan_failed_$errorCode")
            }
        }
    /**
     * Builds the GATT callback whose handlers each run connectionFor first, so events for stale or
     * replaced connections are dropped.
     */
    private fun scopedCallback(
        address: String,
        scope: BleIdentityDiscoveryScope,
        epoch: Long,
        fingerprint: BleLeaseFingerprint?,
    ): ScopedGattCallback =
        ScopedGattCallback(
            ::onWorker,
            { gatt, status, newState ->
                connectionFor(gatt, address, scope, epoch, fingerprint)?.let { connection ->
                    setupLog(connection.ordinal, "state status=$status state=$newState")
                    // Any non-success status or non-connected state ends the connection and
                    // reports an interruption for its side, which may be null for an unassigned
                    // sensor.
                    if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED) {
                        val side = connection.side
                        publishDisconnected(connection)
                        connection.close()
                        connections.remove(address)
                        resetStreamHealth(side)
                        mutableState.value = BleAdapterState.Interrupted(side)
                        publishReadiness(Instant.now(), interruptedSide = side)
                    } else {
                        try {
                            // discoverServices returning false means discovery never started, so
                            // no services callback will follow.
                            if (!gatt.discoverServices()) {
                                failConnection(connection, "service_discovery_not_started")
                            }
                        } catch (_: SecurityException) {
                            failConnection(connection, "gatt_permission_revoked")
                        }
                    }
                }
            },
            { gatt, status ->
                connectionFor(gatt, address, scope, epoch, fingerprint)?.let { connection ->
                    setupLog(connection.ordinal, "services status=$status")
                    // Successful discovery moves on to characteristic lookup and notification
                    // setup.
                    if (status != BluetoothGatt.GATT_SUCCESS) failConnection(connection, "service_discovery_status_$status") else connection.configureServices()
                }
            },
            { gatt, characteristic, value, status ->
                connectionFor(gatt, address, scope, epoch, fingerprint)?.onRead(characteristic, value, status)
            },
            { gatt, characteristic, value, receivedAt ->
                connectionFor(gatt, address, scope, epoch, fingerprint)?.onNotification(characteristic, value, receivedAt)
            },
            { gatt, characteristic, status ->
                connectionFor(gatt, address, scope, epoch, fingerprint)?.let { connection ->
                    connection.queue.completeWrite(characteristic, status)
                }
            },
            { gatt, descriptor, status ->
                connectionFor(gatt, address, scope, epoch, fingerprint)?.let { connection ->
                    setupLog(connection.ordinal, "descriptor status=$status")
                    // Completing the write lets the queue move on to its next operation.
                    connection.queue.completeDescriptorWrite(descriptor, status)
                }
            },
        )
    private fun BoundSide.toTelemetrySide(): SensorSide =
        if (this == BoundSide.LEFT) SensorSide.LEFT else SensorSide.RIGHT

    private fun SensorSide.toBoundSideOrNull(): BoundSide? = when (this) {
        SensorSide.LEFT -> BoundSide.LEFT
        SensorSide.RIGHT -> BoundSide.RIGHT
        SensorSide.UNKNOWN -> null
    }

    /**
     * Lists the sides of all connections that currently have one.
     */
    private fun publishConnectionState() {
        mutableState.value = BleAdapterState.Connected(connections.values.mapNotNull { it.side }.toSet())
    }

    /** No-op sink for setup diagnostics. */
    private fun setupLog(ordinal: Int, message: String) {}

    private data class ScanCandidate(
        val device: BluetoothDevice,
        val displayName: String?,
        val addressType: ObservedAddressType,
        val rssi: Int,
    )

    /**
     * Volatile so a close from a caller thread is seen by worker-side dispatch checks without a
     * lock.
     */
    private class SubscriberClosedFence {
        @Volatile
        private var value = false

        val isClosed: Boolean get() = value
        fun close() {
            value = true
        }
    }

    private data class ObservationSubscriber(
        val authority: PhysicalCaptureAuthority,
        val side: SensorSide?,
        val onPacket: (SensorPacket) -> Unit,
        val closedFence: SubscriberClosedFence,
    )

    private data class CaptureSubscriber(
        val authority: PhysicalCaptureAuthority,
        val onPacket: (SensorPacket) -> Unit,
        val closedFence: SubscriberClosedFence,
    )

    /**
     * Per-device state for one GATT connection, fixed at creation to the scope, epoch, lease
     * fingerprint and scan that produced it; it reaches adapter state directly and is driven from
     * the worker.
     */
    private inner class PeripheralConnection(
        val address: String,
        val displayName: String?,
        val addressType: ObservedAddressType,
        val ordinal: Int,
        val scope: BleIdentityDiscoveryScope,
        val epoch: Long,
        val fingerprint: BleLeaseFingerprint?,
        val gatt: BluetoothGatt,
        val callback: ScopedGattCallback,
        val originatingScanEpoch: Long,
        val reconnectProbe: Boolean,
        val probeTarget: BoundSide?,
    ) {
        val parser = Wt901FrameParser()
        val rateValidator = SensorRateValidator()
        /**
         * Constructed inside connectCandidate on the worker, where worker is set; any queued
         * operation failure routes through failConnection.
         */
        val queue = GattOperationQueue(gatt, requireNotNull(worker)) {
            failConnection(this, it)
        }
        /**
         * Polls only while this connection is current and has a side; the other lambdas report the
         * transport profile and whether a battery level is already known.
         */
        private val poller = PeriodicGattPoller(
            requireNotNull(worker),
            queue,
            { write },
            { isExactConnectionCurrent() && side != null },
            {
                transportProfile == Wt901TransportProfile.PACKAGE_CLOCK
            },
            { batteryPercent != null },
        )
        /**
         * Handles identity reads, rate setup and calibration commands, and reports a resolved
         * identity back through completeIdentity.
         */
        private val commandOwner = Wt901CommandOwner(
            requireNotNull(worker),
            queue,
            { write },
            { isExactConnectionCurrent() },
            displayName,
            address,
            addressType,
            { transportProfile },
            { parser.observedOutputMode },
            { parser.reset() },
            { message -> setupLog(ordinal, message) },
            { completeIdentity(it) },
        )
        var identity: SensorIdentity? = null
        var batteryPercent: Int? = null
        /**
         * Recomputed on each read from the name and the frame types observed so far, so it can
         * change while notifications arrive.
         */
        val transportProfile: Wt901TransportProfile
            get() = Wt901TransportProfile.resolve(
                displayName,
                hasObservedModernEfFrame,
                hasObservedStandard61Frame,
                parser.observedOutputMode,
            )
        var hasObservedModernEfFrame = false
        var hasObservedStandard61Frame = false
        var observedFirmware: Int? = null
        var side: BoundSide? = null
        var notify: BluetoothGattCharacteristic? = null
        var write: BluetoothGattCharacteristic? = null
        var battery: BluetoothGattCharacteristic? = null
        /**
         * Counts data-characteristic notifications; it is stamped on every packet and the value 1
         * marks the first notification.
         */
        var notificationIndex: ULong = 0uL
        init {
            parser.onIdentity = { raw -> onHardwareIdentity(raw) }
            // Rate register observations and output-mode changes flow to the command owner, and a
            // mode change also republishes readiness because live height depends on the profile.
            parser.onObservedRateRegister = { rate ->
                commandOwner.onObservedRateRegister(rate)
            }
            parser.onFirmwareParsed = { value ->
                observedFirmware = value
                setupLog(ordinal, "firmware=0x%04X".format(value))
            }
            parser.onObservedOutputMode = { mode ->
                setupLog(
                    ordinal,
                    "output_mode=0x%04X profile=$transportProfile".format(mode),
                )
                commandOwner.onTransportProfileResolved()
                publishReadiness(Instant.now())
            }
            parser.onBatteryPercent = { battery ->
                batteryPercent = battery
                publishPeripherals()
            }
        }
        /**
         * Resolves the data service and characteristics, failing the connection if the service,
         * notify or write characteristic is missing, then queues notification enabling, optional
         * battery read and notify, and finally the identity read.
         */
        fun configureServices() {
            val service = gatt.getService(UUID.fromString("0000FFE5-0000-1000-8000-00805F9A34FB"))
            if (service == null) return failConnection(this, "telemetry_service_missing")
            notify = service.getCharacteristic(UUID.fromString("0000FFE4-0000-1000-8000-00805F9A34FB"))
            write = service.getCharacteristic(UUID.fromString("0000FFE9-0000-1000-8000-00805F9A34FB"))
            battery = gatt.getService(BATTERY_SERVICE_UUID)?.getCharacteristic(BATTERY_LEVEL_UUID)
            setupLog(ordinal, "configure notify=${notify != null} write=${write != null} battery=${battery != null}")
            val notifyCharacteristic = notify ?: return failConnection(this, "notify_characteristic_missing")
            if (write == null) return failConnection(this, "write_characteristic_missing")
            queue.enableNotification(notifyCharacteristic)
            battery?.let { characteristic ->
                queue.read(characteristic, true)
                queue.enableNotification(characteristic, true)
            }
            commandOwner.startIdentityRead()
        }
        /**
         * The queue is completed first so the next GATT operation can start whatever the value
         * holds.
         */
        fun onRead(characteristic: BluetoothGattCharacteristic, value: ByteArray?, status: Int) {
            queue.completeRead(characteristic, status)
            // The first byte is masked to 0 to 255 before the battery policy resolves it;
            // peripherals are republished only when the resolved percentage changes.
            if (status == BluetoothGatt.GATT_SUCCESS && characteristic.uuid == BATTERY_LEVEL_UUID) {
                val resolved = Wt901GattBatteryPolicy.resolve(
                    value?.firstOrNull()?.toInt()?.and(0xFF),
                    transportProfile,
                    batteryPercent,
                )
                if (resolved != batteryPercent) {
                    batteryPercent = resolved
                    publishPeripherals()
                }
            }
        }
        /**
         * Handles battery notifications, then drains all complete frames from the data
         * characteristic, updating the transport profile, choosing rate evidence and dispatching
         * packets for an assigned, authorized side.
         */
        fun onNotification(characteristic: BluetoothGattCharacteristic, bytes: ByteArray, receivedAt: Instant) {
            if (!isDiscoveryCurrent(scope, epoch)) return
            // Battery notifications are handled the same way as reads and never reach the frame
            // parser.
            if (characteristic.uuid == BATTERY_LEVEL_UUID) {
                val resolved = Wt901GattBatteryPolicy.resolve(
                    bytes.firstOrNull()?.toInt()?.and(0xFF),
                    transportProfile,
                    batteryPercent,
                )
                if (resolved != batteryPercent) {
                    batteryPercent = resolved
                    publishPeripherals()
                }
                return
            }
            if (characteristic.uuid != UUID.fromString("0000FFE4-0000-1000-8000-00805F9A34FB")) return
            notificationIndex += 1u
            val first = notificationIndex == 1uL
            parser.append(bytes)
            var parsed = 0
            // One notification may hold several frames or a partial one; the loop runs until the
            // parser has no complete frame left.
            while (true) {
                val frame = parser.nextFrame(receivedAt) ?: break
                val previousProfile = transportProfile
                if (frame.isModern) {
                    hasObservedModernEfFrame = true
                } else if (frame.frameType == "0x61") {
                    hasObservedStandard61Frame = true
                }
                val announcedProfile = transportProfile
                // Announces a profile change once it resolves past PENDING so the command owner
                // can act on the resolved profile.
                if (announcedProfile != previousProfile &&
                    announcedProfile != Wt901TransportProfile.PENDING
                ) {
                    setupLog(ordinal, "transport_profile=$announcedProfile")
                    commandOwner.onTransportProfileResolved()
                }
                val isCl50 = announcedProfile == Wt901TransportProfile.CL50
                // For the CL50 profile with 0x61 frames, rate evidence comes from host arrival
                // times; otherwise it comes from the sensor clock, falling back to unvalidated
                // evidence when no clock value or validation result exists.
                val usesObservedReceiveTiming = isCl50 && frame.frameType == "0x61"
                val rateEvidence = if (usesObservedReceiveTiming) {
                    rateValidator.ingestHostArrival(receivedAt)
                    RateProvenance(
                        null,
                        null,
                        commandOwner.requestedRateHz,
                        commandOwner.rateWriteAcknowledged,
                    )
                } else {
                    frame.sensorClockMillisWithinMinute?.let { milliseconds ->
                        rateValidator.ingest(
                            milliseconds,
                            receivedAt,
                        )?.toRateProvenance(
                            commandOwner.requestedRateHz,
                            commandOwner.rateWriteAcknowledged,
                        ) ?: RateProvenance.unvalidated(
                            commandOwner.requestedRateHz,
                            commandOwner.rateWriteAcknowledged,
                        )
                    } ?: RateProvenance.unvalidated(
                        commandOwner.requestedRateHz,
                        commandOwner.rateWriteAcknowledged,
                    )
                }
                // Frames parsed before a side is assigned produce no packet but are still counted
                // in parsed.
                side?.let { currentSide ->
                    parser.packet(
                        frame,
                        currentSide.toTelemetrySide(),
                        receivedAt,
                        notificationIndex,
                        parsed,
                        identity,
                        CaptureSource.PHYSICAL,
                        rateEvidence,
                        announcedProfile == Wt901TransportProfile.PACKAGE_CLOCK,
                        isCl50,
                    )
                        ?.takeIf { isCaptureAuthorized() }
                        ?.also { packet ->
                            ingestStreamHealth(packet)
                            publishReadiness(packet.provenance.receivedAt)
                            dispatchPhysicalPacket(packet)
                        }
                }
                // Frame index within this notification, passed to the next packet.
                parsed += 1
            }
            if (first) setupLog(ordinal, "first_notification bytes=${bytes.size} parsed_frames=$parsed")
        }
        private fun onHardwareIdentity(raw: String) {
            commandOwner.onIdentityResponse(raw)
        }

        /**
         * Assigns this sensor's identity and side once identity resolves, rejecting or retrying
         * reconnect probes and refusing a second sensor on an already-taken side.
         */
        fun completeIdentity(resolved: ResolvedWt901Identity?) {
            if (!isExactConnectionCurrent()) return
            setupLog(
                ordinal,
                "identity_complete provenance=${resolved?.provenance ?: "NONE"} " +
                    "match=${resolved?.let { sideFor(it, lease) } ?: "NONE"} " +
                    "notifications=$notificationIndex",
            )
            // No identity: the candidate list is shown again, and a reconnect probe gets
            // LATE_IDENTITY_GRACE_MILLIS for a late identity before retry or rejection.
            if (resolved == null) {
                mutableState.value = BleAdapterState.Candidates(
                    scanCandidates.map { (address, candidate) ->
                        BleCandidate(address, candidate.displayName, candidate.rssi)
                    })
                if (reconnectProbe) {
                    worker?.postDelayed({
                        if (isExactConnectionCurrent() && identity == null) {
                            retryOrRejectReconnectProbe()
                        }
                    }, LATE_IDENTITY_GRACE_MILLIS)
                }
                return
            }
            val assignedSide = sideFor(resolved, lease)
            if (reconnectProbe) {
                // A probe fails if capture authority is gone, the sensor is not in the bound pair,
                // or it is the other side than the target.
                if (
                    currentPhysicalAuthority() == null ||
                    assignedSide == null ||
                    probeTarget?.let { it != assignedSide } == true
                ) {
                    rejectReconnectProbe()
                    return
                }
            }
            if (assignedSide != null) {
                val duplicate = connections.values.any { it !== this && it.side == assignedSide }
                if (duplicate) {
                    failConnection(this, "duplicate_bound_side")
                    return
                }
            }
            // Identity is kept even without a side, so a sensor outside the bound pair still
            // appears in the peripheral list.
            identity = SensorIdentity(resolved.bindingIdentifier, resolved.provenance)
            side = assignedSide
            assignedSide?.let(::resetStreamHealth)
            publishPeripherals()
            // Only a bound side starts rate setup, polling and connection-state publishing.
            if (assignedSide != null) {
                commandOwner.configureRateForCapture()
                poller.start()
                publishConnectionState()
                publishReadiness(Instant.now())
            }
        }

        private fun rejectReconnectProbe() {
            if (!isExactConnectionCurrent()) return
            // The address is blacklisted only if the same scan is still running; a new scan starts
            // with a clean list.
            if (scanEpoch == originatingScanEpoch) rejectedScanAddresses += address
            publishDisconnected(this)
            connections.remove(address)
            close()
        }

        /**
         * Retries the connect while the same reconnect scan and target are active, authority
         * exists and attempts remain; otherwise rejects the probe.
         */
        private fun retryOrRejectReconnectProbe() {
            if (
                scanActive &&
                scanEpoch == originatingScanEpoch &&
                reconnectOnlyScan &&
                reconnectTarget == probeTarget &&
                currentPhysicalAuthority() != null &&
                (reconnectProbeAttempts[address] ?: 0) < MAX_RECONNECT_PROBE_ATTEMPTS
            ) {
                publishDisconnected(this)
                connections.remove(address)
                close()
                connectCandidateForCurrentScan(address)
                return
            }
            rejectReconnectProbe()
        }

        /**
         * Returns false when this connection should be closed; without a paired lease it keeps the
         * connection but drops its side and stops polling.
         */
        fun reconcileLease(currentLease: BindingLease?): Boolean {
            if (!isExactConnectionCurrent()) return false
            val pair = currentLease?.takeIf { it.backendBindingsLoaded }?.pair
            if (pair == null) {
                clearAssignment()
                poller.stop()
                return true
            }
            // An unidentified sensor, one not in the new pair, or one whose side is already held
            // elsewhere is dropped.
            val resolved = identity ?: return false
            val resolvedSide = sideFor(
                ResolvedWt901Identity(resolved.value, resolved.provenance),
                currentLease,
            ) ?: return false
            if (connections.values.any { it !== this && it.side == resolvedSide }) return false
            // On a side change both the old and new side's stream health reset and capture setup
            // restarts.
            if (side != resolvedSide) {
                side?.let(::resetStreamHealth)
                side = resolvedSide
                resetStreamHealth(resolvedSide)
                commandOwner.configureRateForCapture()
                poller.start()
            }
            publishPeripherals()
            publishConnectionState()
            publishReadiness(Instant.now())
            return true
        }

        fun calibrateAccelerometer(
            guardedDispatch: ((() -> Boolean) -> Boolean?) = { it() },
        ) {
            commandOwner.calibrateAccelerometer(guardedDispatch)
        }
        /**
         * Authorized only under the current capture fence and scope, with a side whose bound
         * identifier equals this connection's identity.
         */
        fun isCaptureAuthorized(): Boolean {
            if (
                captureLeaseFence != BleLeaseFingerprint.from(lease) ||
                !leaseMatchesAppliedDiscoveryScope(lease)
            ) return false
            val pair = lease?.pair ?: return false
            return when (side) {
                BoundSide.LEFT -> identity?.value?.equals(pair.leftHardwareIdentifier, ignoreCase = true) == true
                BoundSide.RIGHT -> identity?.value?.equals(pair.rightHardwareIdentifier, ignoreCase = true) == true
                null -> false
            }
        }
        /**
         * The left identifier is checked first, so a pair naming the same identifier for both
         * sides resolves to LEFT.
         */
        private fun sideFor(resolved: ResolvedWt901Identity?, currentLease: BindingLease?): BoundSide? {
            val pair = currentLease?.pair ?: return null
            return when {
                resolved?.bindingIdentifier?.equals(pair.leftHardwareIdentifier, ignoreCase = true) == true -> BoundSide.LEFT
                resolved?.bindingIdentifier?.equals(pair.rightHardwareIdentifier, ignoreCase = true) == true -> BoundSide.RIGHT
                else -> null
            }
        }

        /**
         * Current only if discovery is current and the address map still holds this same object
         * with its original gatt.
         */
        internal fun isExactConnectionCurrent(): Boolean =
            isDiscoveryCurrent(scope, epoch) &&
                connections[address] === this &&
                callback.expectedGatt === gatt

        fun clearAssignment() {
            side?.let(::resetStreamHealth)
            side = null
            commandOwner.cancelCaptureCommands()
            poller.stop()
            publishPeripherals()
            publishReadiness(Instant.now())
        }

        /**
         * Stops commands, polling and the queue before releasing the GATT; each SecurityException
         * is swallowed so close always reaches gatt.close().
         */
        fun close() {
            commandOwner.close()
            poller.stop()
            queue.close()
            rateValidator.reset()
            parser.reset()
            observedFirmware = null
            hasObservedModernEfFrame = false
            hasObservedStandard61Frame = false
            side = null
            identity = null
            try {
                gatt.disconnect()
            } catch (_: SecurityException) {
            }
            try {
                gatt.close()
            } catch (_: SecurityException) {
            }
        }
    }

    private companion object {
        /**
         * Watchdog period of 250 ms, about four readiness republishes per second; the grace period
         * waits 2000 ms for a late identity.
         */
        const val HEALTH_WATCHDOG_MILLIS = 250L
        const val LATE_IDENTITY_GRACE_MILLIS = 2000L
        const val MAX_ACTIVE_CONNECTIONS = 2
        const val MAX_RECONNECT_PROBE_ATTEMPTS = 2
        val BATTERY_SERVICE_UUID: UUID =
            UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb")
        val BATTERY_LEVEL_UUID: UUID =
            UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb")
    }
}
