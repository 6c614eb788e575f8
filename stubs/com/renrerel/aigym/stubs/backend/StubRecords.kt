// Stand-in for the backend's storage: the in-memory records StubBackend keeps (users, tokens,
// athletes, kits, bindings, equipment, calibrations, programs, sessions, sets, attempts, logs).
package com.renrerel.aigym.stubs.backend

import java.math.BigDecimal
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

fun uuid(): String = UUID.randomUUID().toString()

class StubError(val status: Int, val detail: String) : RuntimeException(detail)

fun fail(status: Int, detail: String): Nothing = throw StubError(status, detail)

class User(val id: String, val email: String, var password: String, val createdAt: Instant) {
    /** The profile keys of UserProfile, as they go over the wire. */
    val profile = linkedMapOf<String, JsonElement>(
        "training_goal" to json("STRENGTH"),
        "gender" to json("unspecified"),
        "grip_width" to json("medium"),
        "grip_width_ratio" to json(1.5),
        "full_name" to json(null),
        "weight_kg" to json(0.0),
        "avatar_url" to json(null),
        "is_profile_completed" to json(false),
        "calibration_state" to json("NOT_CALIBRATED"),
        "historical_1rm" to json(null),
        "height_cm" to json(null),
        "experience_level" to json(null),
        "vbt_goal" to json(null),
    )
    val athlete = Athlete(uuid(), this)
}

class Athlete(val id: String, val user: User) {
    var goal: String? = null
    var equipment: Equipment? = null
    var binding: Binding? = null
    val directRuns = mutableListOf<DirectRun>()
    val legacyCalibrations = mutableListOf<LegacyCalibration>()
    val programs = mutableListOf<Program>()
    val measurements = mutableListOf<Measurement>()
    val attempts = mutableListOf<Attempt>()
    val estimates = mutableListOf<Estimate>()
    val workouts = mutableListOf<Workout>()
    /** Load-velocity line from the last completed calibration. */
    var line: Line? = null
    var lineE1rm: Double? = null
    var lineUpdatedAt: Instant? = null
    var lineObservations = 0

    val activeProgram: Program? get() = programs.lastOrNull { it.state == "ACTIVE" || it.state == "PAUSED" }
}

class Equipment(
    val barMassKg: BigDecimal,
    val sensorSpacingM: BigDecimal,
    val plates: List<Pair<BigDecimal, Int>>,
    val revision: Int,
)

class Kit(
    val id: String,
    val ownerId: String,
    val code: String,
    var label: String?,
    var left: String,
    var right: String,
    val createdAt: Instant,
    var updatedAt: Instant,
    var status: String = "ACTIVE",
)

class Binding(val kitId: String, var left: String, var right: String, var revision: Int, var verifiedAt: Instant)

/** One calibration step, direct or legacy (legacy steps also carry a prescription and a share of 1RM). */
class CalStep(
    val ordinal: Int,
    val loadKg: BigDecimal,
    val repsMin: Int,
    val repsDefault: Int,
    val repsMax: Int,
    val prescriptionId: String = uuid(),
    val loadPercentage: BigDecimal? = null,
) {
    var state = "PENDING"
    var setId: String? = null
    var mcvMps: Double? = null
    var rejection: String? = null
}

class CalResult(val e1rmKg: BigDecimal, val sourceSetIds: List<String>)

class DirectRun(
    val id: String,
    val goal: String,
    val startingKg: BigDecimal,
    val incrementKg: BigDecimal,
    val steps: List<CalStep>,
) {
    var state = "PENDING"
    var revision = 1
    var result: CalResult? = null
    /** Used by a program start, or replaced by a goal restart: no longer active. */
    var closed = false
}

class LegacyCalibration(
    val id: String,
    val goal: String,
    val entered1RmKg: BigDecimal,
    val plateIncrementKg: BigDecimal,
    val steps: List<CalStep>,
) {
    val assignmentId = uuid()
    val trainingSessionId = uuid()
    var state = "PENDING"
    var revision = 1
    var result: CalResult? = null
    var closed = false
}

class Program(
    val assignmentId: String,
    val goal: String,
    val e1rmKg: BigDecimal,
    val plateIncrementKg: BigDecimal,
    val sessions: List<ProgramSession>,
) {
    val programId = uuid()
    val baselineId = uuid()
    var state = "ACTIVE"
    var revision = 1
    var current = 1
    val currentSession: ProgramSession get() = sessions[current - 1]
}

class ProgramSession(
    val id: String,
    val ordinal: Int,
    val dayOffset: Int,
    val loadPercentage: BigDecimal,
    val capPct: BigDecimal,
) {
    var execution: Execution? = null
}

class Execution(val prescriptions: List<Prescription>) {
    var state = "ACTIVE"
    var revision = 1
    val assessments = mutableListOf<Assessment>()
    var finishedAt: Instant? = null
}

class Prescription(val id: String, val ordinal: Int, var assignedKg: BigDecimal, val plannedKg: BigDecimal, val repsMin: Int, val repsMax: Int)

class Assessment(
    val prescriptionId: String,
    val setId: String,
    val ordinal: Int,
    val revision: Int,
    var state: String,
    var decision: String,
    val stop: Boolean,
    val lossPct: Double?,
    val nextKg: BigDecimal?,
    val firstMcv: Double?,
    val bestMcv: Double?,
    val adjustmentPct: Double?,
    /** The next prescription's load before this assessment changed it, for a discard. */
    val replacedNextKg: BigDecimal?,
) {
    var manuallyResolved = false
}

class Measurement(val id: String, val workoutId: String, val clientSessionId: String, val name: String, val startedAt: Instant) {
    var finishedAt: Instant? = null
}

class Attempt(val id: String, val loadKg: BigDecimal, val workoutId: String) {
    var status = "STARTED"
    var revision = 1
    var setId: String? = null
    var detectedReps: Int? = null
    var confirmedReps: Int? = null
}

class Estimate(
    val id: String,
    val setId: String,
    val reps: Int,
    val loadKg: BigDecimal,
    val rawKg: BigDecimal,
    val displayKg: BigDecimal,
    val createdAt: Instant,
) {
    val confidence = if (reps <= 6) "STANDARD" else "LOWER"
}

/** A workout as history and the calendar show it; contextId is the session, run or attempt it belongs to. */
class Workout(val id: String, val kind: String, val name: String, val contextId: String, val startedAt: Instant) {
    var finishedAt: Instant? = null
}

class UploadedSet(
    val id: String,
    val athlete: Athlete,
    val clientSetId: String,
    val exercise: String,
    val weightKg: BigDecimal,
    val fields: Map<String, String>,
    val tsv: ByteArray,
    val reps: List<Rep>,
    val workoutId: String,
    val createdAt: Instant,
) {
    var discarded = false
    val bestMcv: Double? get() = reps.maxOfOrNull { it.mcvMps }
}

class TelemetryLog(val userEmail: String, val entry: JsonObject)

class Reply(val status: Int, val body: JsonElement?)
