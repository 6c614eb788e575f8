/*
 * Tests CaptureSessionCoordinator end to end on real files under a temporary folder. A start
 * writes a start manifest, and packets fed through a fake physical input go to a raw file. Stop
 * then hashes that file, queues it for delivery and removes the manifest. Sensors stands in for
 * the physical input: it exposes a mutable readiness flow and captures the packet callback the
 * coordinator subscribes with. With no signed-in scope, delivery after stop leaves the checkpoint
 * in the queue for the test to read.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.network.HttpApiClient
import com.renrerel.aigym.core.network.RawExerciseType
import com.renrerel.aigym.core.network.RawSetUploadMetadata
import com.renrerel.aigym.core.network.UserRead
import com.renrerel.aigym.core.session.AuthGateway
import com.renrerel.aigym.core.session.CredentialVault
import com.renrerel.aigym.core.session.DemoAccountProvider
import com.renrerel.aigym.core.session.SessionStore
import com.renrerel.aigym.telemetry.CaptureSource
import com.renrerel.aigym.telemetry.PacketProvenance
import com.renrerel.aigym.telemetry.PhysicalSensorPair
import com.renrerel.aigym.telemetry.SensorIdentifierProvenance
import com.renrerel.aigym.telemetry.SensorIdentity
import com.renrerel.aigym.telemetry.SensorPacket
import com.renrerel.aigym.telemetry.SensorSide
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CaptureSessionCoordinatorTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val owner = CaptureOwner(ACCOUNT, ATHLETE, CaptureMode.REAL)
    private val pair = PhysicalSensorPair("AA:00:00:00:00:01", "AA:00:00:00:00:02")
    /**
     * Uses the Default dispatcher with a SupervisorJob, so coordinator work runs off the test
     * thread and one failing child does not cancel the others. tearDown cancels the scope after
     * each test.
     */
    private val callerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Signed out: the delivery that follows persistence finds no scope and leaves the queue as is.
    private val sessions = SessionStore(
        object : CredentialVault {
            // Every call that needs stored credentials, the network or the demo account throws,
            // and the writes do nothing.
            override suspend fun read() = error("no vault")
            override suspend fun writeRealToken(token: String, epoch: Long) = Unit
            override suspend fun writeDemo(epoch: Long) = Unit
            override suspend fun clearIfOwnedBy(epoch: Long) = Unit
        },
        object : AuthGateway {
            override suspend fun login(email: String, password: String) = error("offline")
            override suspend fun register(email: String, password: String) = error("offline")
            override suspend fun currentUser() = error("offline")
        },
        object : DemoAccountProvider {
            override val account: UserRead get() = error("no demo")
        },
    )
    /**
     * Lazy because TemporaryFolder creates its root only when the rule runs, which is after the
     * properties are initialised. Reading folder.root earlier would throw.
     */
    private val registry by lazy {
        CaptureDeliveryRegistry(
            RealCaptureServicesFactory(folder.root.toPath(), HttpApiClient(sessions), sessions) { null },
        )
    }

    private inner class Sensors(generation: Long) : PhysicalCaptureInputSource {
        /**
         * Binds the owner, generation, kit id and pair. prepareTimeline returns true only for an
         * authority equal to this one.
         */
        val authority = PhysicalCaptureAuthority(owner, generation, UUID.fromString(KIT), pair)
        /**
         * Starts ready with all required streams. The first test replaces the value to simulate a
         * lost stream and its return.
         */
        override val readiness = MutableStateFlow<PhysicalCaptureReadiness?>(ready())
        var onPacket: ((SensorPacket) -> Unit)? = null

        fun ready() = PhysicalCaptureReadiness(authority, hasRequiredStreams = true, degraded = false)
        override suspend fun prepareTimeline(expected: PhysicalCaptureAuthority) = expected == authority
        /**
         * Keeps only the latest callback, and closing the subscription clears it, so any later
         * feed has no target.
         */
        override fun subscribe(expected: PhysicalCaptureAuthority, onPacket: (SensorPacket) -> Unit): AutoCloseable {
            this.onPacket = onPacket
            return AutoCloseable { this.onPacket = null }
        }
    }

    @After
    fun tearDown() = callerScope.cancel()

    @Test
    fun aStoppedCaptureIsWrittenHashedQueuedAndItsInterruptionKept() = runBlocking<Unit> {
        // Generation 3 is used on both the sensors and the delivery scope.
        val sensors = Sensors(3L)
        val coordinator = coordinator(sensors, 3L)
        val request = request()
        coordinator.start(request)
        val clientSetId = request.uploadMetadata.clientSetId
        val files = registry.real(owner).files
        assertTrue(Files.exists(files.startManifestPath(clientSetId)))

        val feed = checkNotNull(sensors.onPacket)
        // Three left and two right packets from the bound pair, plus the outsider below, should
        // leave five data rows after the header.
        repeat(3) { feed(packet(SensorSide.LEFT, pair.leftIdentity, it)) }
        repeat(2) { feed(packet(SensorSide.RIGHT, pair.rightIdentity, it)) }
        // A sensor outside the bound pair is not recorded.
        feed(packet(SensorSide.LEFT, "BB:00:00:00:00:09", 9))

        // A lost stream shows as an interruption on the recording state.
        sensors.readiness.value = sensors.ready().copy(hasRequiredStreams = false, interruptedSide = SensorSide.LEFT)
        // Readiness is observed asynchronously, so the test waits up to 5 s for a Recording state
        // flagged as interrupted.
        val interrupted = withTimeout(5_000) {
            coordinator.state.first { (it as? CaptureSessionState.Recording)?.interrupted == true }
        } as CaptureSessionState.Recording
        assertEquals(SensorSide.LEFT, interrupted.interruptedSide)
        // The streams return before the interruption is acknowledged, and acknowledging then
        // succeeds.
        sensors.readiness.value = sensors.ready()
        assertTrue(coordinator.acknowledgeInterruption())

        val context = coordinator.stop()
        val raw = files.artifactPath(clientSetId)
        val rows = Files.readAllLines(raw)
        assertEquals(SensorPacket.TSV_HEADER, rows.first())
        // The six rows are the header plus the five packets of the pair; the outsider was refused.
        assertEquals(6, rows.size)
        // The hash is the lower-case hex SHA-256 of the whole file as written, header included.
        assertEquals(sha256(Files.readAllBytes(raw)), context.sha256)
        // The interruption stays recorded in the upload metadata as a degraded sensor check even
        // after it was acknowledged.
        assertTrue(context.uploadMetadata.sensorCheckDegraded)
        // The checkpoint holds the same context that stop returned.
        assertEquals(context, registry.real(owner).queue.loadCheckpoint(clientSetId)?.context)
        // Once the artifact is queued, the start manifest is gone.
        assertFalse(Files.exists(files.startManifestPath(clientSetId)))
    }

    @Test
    fun aRecordingLeftFromAnEarlierGenerationDoesNotBlockANewStart() = runBlocking<Unit> {
        // The app stopped while generation 2 was recording, so its start manifest stays behind.
        coordinator(Sensors(2L), 2L).start(request())
        // Same owner and folder but generation 3. The manifest left by generation 2 is reported as
        // one interrupted recording instead of blocking this start.
        val later = coordinator(Sensors(3L), 3L)
        later.start(request())
        assertTrue(later.state.value is CaptureSessionState.Recording)
        assertEquals(1, later.interruptedRecordings().size)
    }

    /**
     * Every coordinator shares the registry and caller scope, and reports the given generation as
     * its current delivery scope.
     */
    private fun coordinator(sensors: Sensors, generation: Long) = CaptureSessionCoordinator(
        registry,
        sensors,
        object : CaptureDeliveryScopeProvider {
            override suspend fun currentScope() = CaptureDeliveryScope(owner, generation)
        },
        callerScope,
    )

    /**
     * Fresh random ids on each call give every request its own clientSetId, and so its own files.
     */
    private fun request() = CaptureStartRequest(
        purpose = CapturePurpose.FREE_SET,
        contextId = UUID.randomUUID(),
        prescriptionId = UUID.randomUUID(),
        ordinal = 1,
        clientCaptureId = UUID.randomUUID(),
        uploadMetadata = RawSetUploadMetadata(
            exerciseType = RawExerciseType.BENCH_PRESS,
            weight = "80.00",
            kitId = KIT,
            clientSetId = UUID.randomUUID().toString(),
            athleteId = ATHLETE,
        ),
    )

    private fun packet(side: SensorSide, identity: String, index: Int): SensorPacket {
        // Packets are spaced 20 ms apart by index, so index 2 falls 40 ms after the base time.
        val time = Instant.parse("2026-01-01T10:00:00Z").plusMillis(index * 20L)
        // Only time, side, identity and the provenance counters, which follow the index, vary
        // between packets.
        return SensorPacket(
            time, side, 0.0, 0.0, 9.81, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, null, 120.0,
            PacketProvenance(time, index.toULong(), 0, null, time, 200.0, 200.0, true, time, index.toULong(), null, null),
            "0xEF",
            SensorIdentity(identity, SensorIdentifierProvenance.HARDWARE),
            CaptureSource.PHYSICAL,
        )
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Fixed ids let the owner, the request metadata and the sensors agree on account, athlete and
     * kit.
     */
    private companion object {
        const val ACCOUNT = "11111111-1111-4111-8111-111111111111"
        const val ATHLETE = "22222222-2222-4222-8222-222222222222"
        const val KIT = "33333333-3333-4333-8333-333333333333"
    }
}
