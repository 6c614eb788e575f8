/*
 * Runs FreeSetStore through one free set on top of a capture stack built from test doubles. The
 * stack has a sensor store whose server calls all throw, a simulated bar that reports a ready
 * sensor pair, and a capture registry writing into a temporary folder over a signed-out session.
 * The test prepares a set, picks a weight, starts recording, cancels back to preparation, starts
 * again and stops. After each step it checks the state of FreeSetStore and of the capture session.
 * Coroutines from the sensor and capture features run in a shared parent scope that is cancelled
 * after the test.
 */
package com.renrerel.aigym.feature.freeset

import com.renrerel.aigym.core.ble.BindingLease
import com.renrerel.aigym.core.ble.BleAdapter
import com.renrerel.aigym.core.ble.BleAdapterState
import com.renrerel.aigym.core.ble.BleIdentityDiscoveryScope
import com.renrerel.aigym.core.ble.BoundSide
import com.renrerel.aigym.core.ble.ScopedPeripheralSnapshot
import com.renrerel.aigym.core.capture.CaptureDeliveryRegistry
import com.renrerel.aigym.core.capture.CaptureDeliveryScope
import com.renrerel.aigym.core.capture.CaptureDeliveryScopeProvider
import com.renrerel.aigym.core.capture.CaptureMode
import com.renrerel.aigym.core.capture.CaptureOwner
import com.renrerel.aigym.core.capture.CaptureSessionState
import com.renrerel.aigym.core.capture.PhysicalCaptureAuthority
import com.renrerel.aigym.core.capture.PhysicalCaptureInputSource
import com.renrerel.aigym.core.capture.PhysicalCaptureReadiness
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.capture.RealCaptureServicesFactory
import com.renrerel.aigym.core.network.HttpApiClient
import com.renrerel.aigym.core.network.UserRead
import com.renrerel.aigym.core.session.AuthGateway
import com.renrerel.aigym.core.session.CredentialVault
import com.renrerel.aigym.core.session.DemoAccountProvider
import com.renrerel.aigym.core.session.SessionStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.sensors.RealSensorsFeature
import com.renrerel.aigym.feature.sensors.SensorBindingCreate
import com.renrerel.aigym.feature.sensors.SensorBindingMutation
import com.renrerel.aigym.feature.sensors.SensorBindingReplace
import com.renrerel.aigym.feature.sensors.SensorSelectionStorage
import com.renrerel.aigym.feature.sensors.SensorsBoundary
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.feature.sensors.SensorsStore
import com.renrerel.aigym.feature.sensors.VerifiedSensorBindingCache
import com.renrerel.aigym.feature.sensors.VerifiedSensorBindingCacheRecord
import com.renrerel.aigym.telemetry.PhysicalSensorPair
import com.renrerel.aigym.telemetry.SensorPacket
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FreeSetStoreTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Work launched here runs on the Default dispatcher's threads, outside any test scheduler, and
     * the test body runs in runBlocking; SupervisorJob keeps one failed child from cancelling the
     * rest.
     */
    private val parent = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Matches the owner inside Bar's authority.
     */
    private val owner = CaptureOwner(ACCOUNT, ATHLETE, CaptureMode.REAL)
    /**
     * The program scope the set is delivered under; the Delivering state is checked against it.
     */
    private val program = ProgramScope(ACCOUNT, ATHLETE, 1L, isDemo = false)
    /**
     * Always reports this owner at generation 1, the same values held by Bar's authority.
     */
    private val scopes = object : CaptureDeliveryScopeProvider {
        override suspend fun currentScope() = CaptureDeliveryScope(owner, 1L)
    }

    // Signed out, so the delivery after a stop cannot upload and the set stays on the device.
    private val sessions = SessionStore(
        object : CredentialVault {
            // Reading the vault throws and every write does nothing, so no credentials can come
            // from this vault.
            override suspend fun read() = error("no vault")
            override suspend fun writeRealToken(token: String, epoch: Long) = Unit
            override suspend fun writeDemo(epoch: Long) = Unit
            override suspend fun clearIfOwnedBy(epoch: Long) = Unit
        },
        object : AuthGateway {
            // Every auth call throws, so signing in cannot succeed.
            override suspend fun login(email: String, password: String) = error("offline")
            override suspend fun register(email: String, password: String) = error("offline")
            override suspend fun currentUser() = error("offline")
        },
        object : DemoAccountProvider {
            // Asking for the demo account throws.
            override val account: UserRead get() = error("no demo")
        },
    )

    // A bar with both sensors streaming, as the adapter reports it to capture.
    private class Bar : BleAdapter, PhysicalCaptureInputSource {
        // The one capture authority the bar serves: the owner, generation 1, the kit id and two
        // sensor addresses.
        val authority = PhysicalCaptureAuthority(
            CaptureOwner(ACCOUNT, ATHLETE, CaptureMode.REAL), 1L, UUID.fromString(KIT),
            PhysicalSensorPair("AA:00:00:00:00:01", "AA:00:00:00:00:02"),
        )
        // Starts with a readiness for that authority instead of null, while the adapter state
        // stays Idle and no peripherals are listed.
        override val readiness = MutableStateFlow<PhysicalCaptureReadiness?>(PhysicalCaptureReadiness(authority, true, false))
        override val state = MutableStateFlow<BleAdapterState>(BleAdapterState.Idle)
        override val peripherals = MutableStateFlow<List<ScopedPeripheralSnapshot>>(emptyList())
        // Succeeds only for an authority equal to this one.
        override suspend fun prepareTimeline(expected: PhysicalCaptureAuthority) = expected == authority
        // Delivers no packets, and the returned handle closes with no effect.
        override fun subscribe(expected: PhysicalCaptureAuthority, onPacket: (SensorPacket) -> Unit) = AutoCloseable {}
        // The setup, discovery, connection and calibration calls from here down do nothing.
        override fun applyIdentityDiscoveryScope(scope: BleIdentityDiscoveryScope?) = Unit
        override fun applyBindingLease(lease: BindingLease?) = Unit
        override fun startUserSetupDiscovery() = Unit
        override fun stopUserSetupDiscovery() = Unit
        override fun connectUserSelectedCandidate(address: String) = Unit
        override fun reconnectBoundPair() = Unit
        override fun disconnectAll() = Unit
        override fun refreshEnvironment() = Unit
        override fun calibrateAccelerometer(side: BoundSide) = Unit
        override fun close() = Unit
    }

    /**
     * Assembles the capture stack that the store drives. It starts with a SensorsStore whose
     * boundary throws on every call, with no saved kit and an empty binding cache. On that sits a
     * sensors feature for the test scope that uses Bar as its adapter, and then a capture feature
     * whose services write under the temporary folder and send over the signed-out session.
     */
    private suspend fun capture(): RealCaptureFeature {
        val store = SensorsStore(
            object : SensorsBoundary {
                override suspend fun roster(generation: Long) = error("offline")
                override suspend fun binding(athleteId: String, generation: Long) = error("offline")
                override suspend fun create(athleteId: String, request: SensorBindingCreate, generation: Long) = error("offline")
                override suspend fun swap(athleteId: String, request: SensorBindingMutation, generation: Long) = error("offline")
                override suspend fun replace(athleteId: String, request: SensorBindingReplace, generation: Long) = error("offline")
            },
            object : SensorSelectionStorage {
                override fun load(accountId: String): String? = null
                override fun save(accountId: String, kitId: String?) = Unit
            },
            object : VerifiedSensorBindingCache {
                override fun load(scope: SensorsScope) = null
                override fun save(scope: SensorsScope, record: VerifiedSensorBindingCacheRecord) = false
                override fun clear(scope: SensorsScope) = false
            },
        )
        // checkNotNull fails the test when create returns null instead of a feature.
        val sensors = checkNotNull(RealSensorsFeature.create(SensorsScope(ACCOUNT, ATHLETE, 1L), parent, scopes, { store }, { Bar() }))
        val registry = CaptureDeliveryRegistry(
            RealCaptureServicesFactory(folder.root.toPath(), HttpApiClient(sessions), sessions) { null },
        )
        return checkNotNull(RealCaptureFeature.create(sensors, scopes, registry, parent))
    }

    /**
     * Cancels everything the features launched in parent, so nothing keeps running after the test.
     */
    @After
    fun tearDown() = parent.cancel()

    @Test
    fun aFreeSetGoesFromPreparationThroughRecordingToDelivery() = runBlocking<Unit> {
        // The reader throws, so any read before delivery fails the test.
        val store = FreeSetStore { error("no reads before delivery") }
        store.configure(program)
        // Leaves the store in Preparation, whose flow id the later attempts must keep.
        store.prepare(quickOnly = true)
        val prepared = store.state.value as FreeSetState.Preparation
        // Selected as 82.5 but held as 82.50, as the recording and preparation checks show.
        store.selectWeight(BigDecimal("82.5"))
        val capture = capture()

        // Start turns Preparation into Recording and starts capture, and the attempt keeps the
        // prepared flow id.
        assertTrue(store.start(capture))
        val recording = store.state.value as FreeSetState.Recording
        assertEquals(prepared.flowId, recording.attempt.flowId)
        assertEquals(BigDecimal("82.50"), recording.attempt.weightKg)
        assertTrue(capture.state.value is CaptureSessionState.Recording)
        // A second start while recording is refused.
        assertFalse(store.start(capture))

        // Cancelling goes back to the same preparation, so the next start keeps flow and weight.
        assertTrue(store.cancel(capture))
        assertEquals(prepared.copy(selectedWeightKg = BigDecimal("82.50")), store.state.value)
        assertTrue(store.start(capture))
        val again = (store.state.value as FreeSetState.Recording).attempt
        // Stopping moves to Delivering with the program scope and the second attempt unchanged.
        assertTrue(store.stop(capture))
        assertEquals(FreeSetState.Delivering(program, again), store.state.value)
    }

    /**
     * Fixed ids shared by the owner, the program scope, the sensor scope and Bar; Bar is a nested
     * class with no access to the test instance, so it reads them from here.
     */
    private companion object {
        const val ACCOUNT = "11111111-1111-4111-8111-111111111111"
        const val ATHLETE = "22222222-2222-4222-8222-222222222222"
        const val KIT = "33333333-3333-4333-8333-333333333333"
    }
}
