/*
 * Shared fixtures for the program store tests: fixed UUID strings, a default scope, the two
 * failure kinds the stores react to, and a numbered key sequence. It also holds builders for a
 * program, prescriptions, assessments, an execution and a summary, plus a recording
 * FakeProgramBoundary. The builders line up with each other: an execution always has the three
 * PRESCRIPTIONS at one load, and its first assessed entries are assessed in ordinal order.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import com.renrerel.aigym.feature.home.model.SoloVbtProgramSessionRead
import java.math.BigDecimal

const val ATHLETE = "00000000-0000-4000-8000-000000000001"
const val SESSION = "00000000-0000-4000-8000-000000000002"
const val NEXT_SESSION = "00000000-0000-4000-8000-000000000003"
/**
 * Indices 0 to 2 are used throughout as ordinals 1 to 3.
 */
val PRESCRIPTIONS = listOf(
    "00000000-0000-4000-8000-000000000011",
    "00000000-0000-4000-8000-000000000012",
    "00000000-0000-4000-8000-000000000013",
)

val SCOPE = ProgramScope("account", ATHLETE, 1, isDemo = false)

/**
 * A transport error; the stores treat it as retryable without a refresh, as ProgramStoreTest and
 * ProgramWeightStoreTest assert.
 */
fun transportFailure() = ApiException(ApiError.Transport(RuntimeException("offline")))
/**
 * A 409 client rejection; ProgramWeightStoreTest shows it requires an authoritative reload before
 * retrying.
 */
fun conflict() = ApiException(ApiError.ClientRejection(409, null))

/** Keys are valid UUIDs numbered from 1, so a test can tell a reused key from a new one. */
class Keys {
    // Pre-incremented in next, so the first key is key(1) and each call yields a new number.
    private var issued = 0
    fun next(): String = key(++issued)
}

/**
 * Zero-pads the number into the last UUID group, e.g. key(1) is
 * "10000000-0000-4000-8000-000000000001", so tests can predict exact keys.
 */
fun key(number: Int): String = "10000000-0000-4000-8000-%012d".format(number)

/**
 * revision and state are the values the stores compare against; advanceProgram builds its next
 * program from this with NEXT_SESSION and revision 2.
 */
fun program(state: String = "ACTIVE", revision: Int = 1, sessionId: String = SESSION) = SoloVbtProgramRead(
    contractVersion = "solo-vbt-program-v2-calibrated-prerequisite",
    assignmentId = "00000000-0000-4000-8000-000000000021",
    programId = "00000000-0000-4000-8000-000000000022",
    programCode = "bench-16",
    policyVersion = "solo-vbt-bench/v2-calibrated-prerequisite",
    goal = "STRENGTH",
    state = state,
    revision = revision,
    session = SoloVbtProgramSessionRead(sessionId, 1, 16, 0, 3, BigDecimal("0.75"), 240, BigDecimal("20")),
)

/**
 * Assigned and planned loads are equal, so tests see no override unless they build one.
 */
fun prescription(index: Int, loadKg: String = "80") = SoloVbtWorkPrescriptionRead(
    prescriptionId = PRESCRIPTIONS[index],
    ordinal = index + 1,
    exerciseType = "BENCH_PRESS",
    assignedLoadKg = BigDecimal(loadKg),
    plannedLoadKg = BigDecimal(loadKg),
    setOrigin = "PRESCRIBED",
    restSeconds = 240,
    targetRepsMin = 3,
    targetRepsMax = 5,
)

/**
 * The sourceSetId ends in index+1, e.g. index 0 gives "...031". Every assessment defaults to
 * ASSESSED and CONTINUE, and tests copy it to change the state.
 */
fun assessment(index: Int) = SoloVbtSetAssessmentRead(
    contractVersion = "solo-vbt-execution-v1",
    trainingSessionId = SESSION,
    prescriptionId = PRESCRIPTIONS[index],
    sourceSetId = "00000000-0000-4000-8000-00000000003${index + 1}",
    ordinal = index + 1,
    revision = 1,
    restSeconds = 240,
    velocityLossCapPct = BigDecimal("20"),
    state = "ASSESSED",
    decision = "CONTINUE",
    stopCurrentSet = false,
)

/**
 * assessed takes the first assessed prescriptions in order; a value above 3 would index past
 * PRESCRIPTIONS and throw.
 */
fun execution(state: String = "ACTIVE", revision: Int = 3, assessed: Int = 0, loadKg: String = "80") =
    SoloVbtSessionExecutionRead(
        contractVersion = "solo-vbt-execution-v1",
        trainingSessionId = SESSION,
        baselineId = "00000000-0000-4000-8000-000000000041",
        state = state,
        revision = revision,
        expectedFirstMcvMps = null,
        velocityLossCapPct = BigDecimal("20"),
        restSeconds = 240,
        plateIncrementKgSnapshot = BigDecimal("2.5"),
        workPrescriptions = listOf(prescription(0, loadKg), prescription(1, loadKg), prescription(2, loadKg)),
        assessments = (0 until assessed).map(::assessment),
    )

fun summary() = SoloVbtSessionSummaryRead(SESSION, "PARTIAL", 1, 16, "STRENGTH", emptyList(), 0, 0, BigDecimal.ZERO)

/**
 * A ProgramBoundary whose replies are set per test. Each call is recorded; a reply left null
 * fails the call.
 */
class FakeProgramBoundary : ProgramBoundary {
    // Returning null stands for an athlete without an active program.
    var active: () -> SoloVbtProgramRead? = { program() }
    // Shared by startSession and session, so both return the same execution.
    var executionReply: () -> SoloVbtSessionExecutionRead = { execution() }
    // Echoes the target state and raises the revision by one, as an accepted control would.
    var controlReply: (String, ProgramControlCreate) -> ProgramControlRead = { target, request ->
        ProgramControlRead("solo-vbt-program-v2-calibrated-prerequisite", program().assignmentId, target, request.expectedRevision + 1)
    }
    var finishReply: (ProgramSessionMutationCreate) -> SoloVbtSessionFinishRead = { request ->
        SoloVbtSessionFinishRead("solo-vbt-execution-v1", SESSION, "FINISHED", request.expectedRevision + 1, "USER", summary())
    }
    var reopenReply: (ProgramSessionMutationCreate) -> SoloVbtSessionReopenRead = { request ->
        SoloVbtSessionReopenRead("solo-vbt-execution-v1", SESSION, "REOPENED", request.expectedRevision + 1)
    }
    // Fails by default, so a weight load without a set recommendation sees no recommendation.
    var recommendation: () -> SoloWeightRecommendationRead = { throw transportFailure() }
    // Raises the revision and applies the requested load to every prescription.
    var overrideReply: (SoloVbtPrescriptionLoadOverrideCreate) -> SoloVbtSessionExecutionRead = { request ->
        execution(revision = request.expectedRevision + 1, loadKg = request.actualLoadKg.toPlainString())
    }
    // An ordered log of call labels; start, control and override labels include their id or target
    // so tests can tell which one was called.
    val calls = mutableListOf<String>()
    val controls = mutableListOf<ProgramControlCreate>()
    val finishes = mutableListOf<ProgramSessionMutationCreate>()
    val reopens = mutableListOf<ProgramSessionMutationCreate>()
    val advances = mutableListOf<ProgramAdvanceCreate>()
    val overrides = mutableListOf<SoloVbtPrescriptionLoadOverrideCreate>()

    override suspend fun activeProgram(athleteId: String, generation: Long): SoloVbtProgramRead? {
        calls += "active"
        return active()
    }

    override suspend fun startSession(athleteId: String, generation: Long, sessionId: String): SoloVbtSessionExecutionRead {
        calls += "start $sessionId"
        return executionReply()
    }

    override suspend fun session(athleteId: String, generation: Long, sessionId: String): SoloVbtSessionExecutionRead {
        calls += "session"
        return executionReply()
    }

    override suspend fun control(athleteId: String, generation: Long, targetState: String, request: ProgramControlCreate): ProgramControlRead {
        calls += "control $targetState"
        controls += request
        return controlReply(targetState, request)
    }

    override suspend fun finishSession(athleteId: String, generation: Long, sessionId: String, request: ProgramSessionMutationCreate): SoloVbtSessionFinishRead {
        calls += "finish"
        finishes += request
        return finishReply(request)
    }

    override suspend fun summary(athleteId: String, generation: Long, sessionId: String): SoloVbtSessionSummaryRead {
        calls += "summary"
        return summary()
    }

    override suspend fun reopenSession(athleteId: String, generation: Long, sessionId: String, request: ProgramSessionMutationCreate): SoloVbtSessionReopenRead {
        calls += "reopen"
        reopens += request
        return reopenReply(request)
    }

    override suspend fun advanceProgram(athleteId: String, generation: Long, request: ProgramAdvanceCreate): SoloVbtProgramAdvanceRead {
        calls += "advance"
        advances += request
        // Always advances to NEXT_SESSION at revision 2 and echoes the request's currentSessionId
        // as the previous session.
        val next = program(sessionId = NEXT_SESSION, revision = 2)
        return SoloVbtProgramAdvanceRead(
            next.contractVersion, next.assignmentId, next.programId, next.programCode, next.policyVersion,
            next.goal, next.state, next.revision, next.session, request.currentSessionId,
        )
    }

    override suspend fun weightRecommendation(athleteId: String, generation: Long, sessionId: String): SoloWeightRecommendationRead {
        calls += "recommendation"
        return recommendation()
    }

    override suspend fun overrideLoad(
        athleteId: String,
        generation: Long,
        sessionId: String,
        prescriptionId: String,
        request: SoloVbtPrescriptionLoadOverrideCreate,
    ): SoloVbtSessionExecutionRead {
        calls += "override $prescriptionId"
        overrides += request
        return overrideReply(request)
    }
}
