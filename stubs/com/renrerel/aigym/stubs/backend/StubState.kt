// Stand-in for the backend's bookkeeping: every endpoint StubBackend serves, done for real on the
// in-memory records. Callers hold the lock (StubBackend synchronizes on this object).
package com.renrerel.aigym.stubs.backend

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlin.math.floor

/** A JSON request body with the reads the endpoints need; a missing or mistyped field is a 422. */
class Body(val json: JsonObject) {
    private fun primitive(key: String) = json[key] as? JsonPrimitive
    fun has(key: String) = json[key] != null && json[key] !is JsonNull
    fun str(key: String): String = strOrNull(key) ?: fail(422, "$key required")
    fun strOrNull(key: String): String? = primitive(key)?.takeIf { it.isString }?.content
    fun int(key: String): Int = primitive(key)?.takeIf { !it.isString }?.intOrNull ?: fail(422, "$key required")
    fun bool(key: String): Boolean = primitive(key)?.takeIf { !it.isString }?.booleanOrNull ?: fail(422, "$key required")
    fun dec(key: String, default: BigDecimal? = null): BigDecimal {
        val value = primitive(key)?.takeIf { it !is JsonNull } ?: return default ?: fail(422, "$key required")
        return value.content.toBigDecimalOrNull() ?: fail(422, "$key must be a decimal")
    }
}

class StubState {
    /** All times and dates come from this clock; tests may move it. */
    var clock: Clock = Clock.systemUTC()
    val zone: ZoneId get() = ZoneId.systemDefault()
    fun now(): Instant = clock.instant().truncatedTo(ChronoUnit.MILLIS)

    val users = mutableListOf<User>()
    val tokens = mutableMapOf<String, User>()
    val kits = mutableListOf<Kit>()
    val sets = mutableListOf<UploadedSet>()
    val telemetry = mutableListOf<TelemetryLog>()
    /** Replies to requests with an idempotency key, by user and key, with the request they answered. */
    val idempotent = mutableMapOf<String, Pair<String, Reply>>()
    private val random = SecureRandom()

    // ---- Account ----

    fun register(body: Body): Reply {
        val email = body.str("email").trim()
        val password = body.str("password")
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email) || password.length < 8) {
            fail(400, "REGISTER_INVALID_EMAIL_OR_PASSWORD")
        }
        if (users.any { it.email.equals(email, ignoreCase = true) }) fail(409, "REGISTER_USER_ALREADY_EXISTS")
        val user = User(uuid(), email, password, now())
        users += user
        return Reply(201, user.read())
    }

    fun login(form: Map<String, String>): JsonObject {
        val user = users.firstOrNull { it.email.equals(form["username"]?.trim(), ignoreCase = true) }
        if (user == null || user.password != form["password"]) fail(400, "LOGIN_BAD_CREDENTIALS")
        val token = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        tokens[token] = user
        return obj("access_token" to token, "token_type" to "bearer")
    }

    fun userFor(authorization: String?): User =
        authorization?.removePrefix("Bearer ")?.let(tokens::get) ?: fail(401, "Unauthorized")

    fun patchProfile(user: User, body: Body): JsonObject {
        val strings = setOf("avatar_url", "calibration_state", "experience_level", "full_name", "gender", "grip_width", "training_goal", "vbt_goal")
        val numbers = setOf("grip_width_ratio", "height_cm", "historical_1rm", "weight_kg")
        val required = setOf("calibration_state", "gender", "grip_width", "training_goal", "grip_width_ratio", "weight_kg", "is_profile_completed")
        val changes = body.json.mapValues { (key, value) ->
            if (key !in strings + numbers + "is_profile_completed") fail(422, "unknown field $key")
            val primitive = value as? JsonPrimitive ?: fail(422, "$key must be a value")
            val valid = when {
                primitive is JsonNull -> key !in required
                key in strings -> primitive.isString && primitive.content.isNotBlank() && primitive.content.length <= 200
                key in numbers -> !primitive.isString && (primitive.doubleOrNull ?: 0.0).let { it > 0 && it <= 1000 }
                else -> !primitive.isString && primitive.booleanOrNull != null
            }
            if (!valid) fail(422, "invalid $key")
            primitive
        }
        user.profile.putAll(changes)
        return JsonObject(user.profile)
    }

    fun deleteUser(user: User) {
        users.remove(user)
        tokens.values.removeAll { it === user }
        kits.removeAll { it.ownerId == user.id }
        sets.removeAll { it.athlete === user.athlete }
        telemetry.removeAll { it.userEmail == user.email }
    }

    fun athletes(user: User) = listOf(
        obj(
            "id" to user.athlete.id,
            "name" to ((user.profile["full_name"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: user.email.substringBefore('@')),
            "is_self" to true,
            "is_archived" to false,
            "timezone" to zone.id,
            "created_at" to user.createdAt,
        ),
    )

    fun telemetry(user: User, body: Body): JsonObject {
        val logs = body.json["logs"] as? JsonArray ?: fail(422, "logs required")
        logs.forEach { telemetry += TelemetryLog(user.email, it as? JsonObject ?: fail(422, "log entry must be an object")) }
        return obj("accepted" to logs.size)
    }

    // ---- Equipment ----

    fun equipment(a: Athlete): JsonObject = a.equipment?.read() ?: fail(404, "EQUIPMENT_NOT_SET")

    fun putEquipment(a: Athlete, body: Body): JsonObject {
        val bar = body.dec("bar_mass_kg")
        val spacing = body.dec("sensor_spacing_m")
        val plates = (body.json["plates"] as? JsonArray ?: fail(422, "plates required")).map {
            val plate = Body(it as? JsonObject ?: fail(422, "plate must be an object"))
            plate.dec("denomination_kg") to plate.int("pair_count")
        }
        if (bar.signum() <= 0 || bar > BigDecimal(100) || spacing.signum() <= 0 || spacing > BigDecimal(3) ||
            plates.any { (denomination, pairs) -> denomination.signum() <= 0 || denomination > BigDecimal(50) || pairs !in 0..20 }
        ) fail(422, "invalid equipment")
        if (body.int("expected_revision") != (a.equipment?.revision ?: 0)) fail(409, "EQUIPMENT_REVISION_CONFLICT")
        return Equipment(bar, spacing, plates, (a.equipment?.revision ?: 0) + 1).also { a.equipment = it }.read()
    }

    fun resolve(a: Athlete, body: Body): JsonObject {
        val requestedText = body.str("requested_load_kg")
        val requested = requestedText.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: fail(422, "invalid requested_load_kg")
        val (exact, lower, higher) = layouts(a, requested)
        return obj("requested_load_kg" to requestedText, "exact" to exact?.read(), "nearest_lower" to lower?.read(), "nearest_higher" to higher?.read())
    }

    private fun layouts(a: Athlete, requested: BigDecimal): Triple<Layout?, Layout?, Layout?> {
        val equipment = a.equipment ?: fail(404, "EQUIPMENT_NOT_SET")
        return StubAnalysis.resolve(equipment.barMassKg, equipment.plates, requested)
    }

    // ---- Sensors ----

    fun kits(user: User, includeArchived: Boolean) =
        kits.filter { it.ownerId == user.id && (includeArchived || it.status == "ACTIVE") }.map { it.read() }

    fun binding(a: Athlete): JsonObject = a.binding?.read() ?: fail(404, "SENSOR_BINDING_NOT_FOUND")

    fun createBinding(a: Athlete, body: Body): JsonObject {
        val code = body.str("code").trim()
        val left = body.str("left_sensor_serial").trim()
        val right = body.str("right_sensor_serial").trim()
        if (code.isEmpty() || left.isEmpty() || right.isEmpty() || left.equals(right, ignoreCase = true)) fail(422, "invalid kit")
        if (a.binding != null) fail(409, "SENSOR_BINDING_EXISTS")
        if (kits.any { it.code == code && it.ownerId != a.user.id }) fail(409, "SENSOR_KIT_OWNED_BY_ANOTHER_USER")
        val kit = kits.firstOrNull { it.code == code } ?: run {
            // A kit this account has not had before is activated with its code.
            if (body.strOrNull("activation_code").isNullOrBlank()) fail(422, "ACTIVATION_CODE_REQUIRED")
            Kit(uuid(), a.user.id, code, body.strOrNull("label"), left, right, now(), now()).also { kits += it }
        }
        kit.left = left
        kit.right = right
        kit.status = "ACTIVE"
        kit.updatedAt = now()
        return Binding(kit.id, left, right, 1, now()).also { a.binding = it }.read()
    }

    fun swapBinding(a: Athlete, body: Body): JsonObject = mutateBinding(a, body) { binding ->
        binding.left = binding.right.also { binding.right = binding.left }
    }

    fun replaceBinding(a: Athlete, body: Body): JsonObject {
        val serial = body.str("sensor_serial").trim()
        val side = body.str("side")
        if (serial.isEmpty() || side !in setOf("LEFT", "RIGHT")) fail(422, "invalid replacement")
        return mutateBinding(a, body) { binding ->
            if (serial.equals(if (side == "LEFT") binding.right else binding.left, ignoreCase = true)) fail(422, "both sides would be the same sensor")
            if (side == "LEFT") binding.left = serial else binding.right = serial
        }
    }

    private fun mutateBinding(a: Athlete, body: Body, change: (Binding) -> Unit): JsonObject {
        val binding = a.binding ?: fail(404, "SENSOR_BINDING_NOT_FOUND")
        if (body.int("expected_revision") != binding.revision) fail(409, "SENSOR_BINDING_REVISION_CONFLICT")
        change(binding)
        binding.revision += 1
        binding.verifiedAt = now()
        kits.first { it.id == binding.kitId }.apply {
            left = binding.left
            right = binding.right
            updatedAt = now()
        }
        return binding.read()
    }

    // ---- Goal, calibrations ----

    fun restartGoal(a: Athlete, body: Body): JsonObject {
        val goal = body.str("goal").takeIf { it in GOALS } ?: fail(422, "unknown goal")
        val cancelled = a.activeProgram?.also { it.state = "CANCELLED" }
        a.directRuns.forEach { it.closed = true }
        a.legacyCalibrations.forEach { it.closed = true }
        a.goal = goal
        return obj(
            "contract_version" to PROGRAM_CONTRACT,
            "goal" to goal,
            "cancelled_assignment_id" to cancelled?.assignmentId,
            "calibration_required" to true,
        )
    }

    private fun requireGoal(a: Athlete): String = a.goal ?: fail(409, "GOAL_REQUIRED")

    private fun validKg(value: BigDecimal, maximum: Int) =
        value.signum() > 0 && value <= BigDecimal(maximum) && value.stripTrailingZeros().scale() <= 2

    private fun directRun(a: Athlete, body: Body): DirectRun {
        val start = body.dec("starting_load_kg", BigDecimal(20))
        val increment = body.dec("load_increment_kg", BigDecimal(5))
        if (!validKg(start, 1000) || !validKg(increment, 100)) fail(422, "invalid loads")
        val steps = (1..6).map { CalStep(it, StubAnalysis.kg(start + increment * BigDecimal(it - 1)), 1, 2, 3) }
        return DirectRun(uuid(), requireGoal(a), StubAnalysis.kg(start), StubAnalysis.kg(increment), steps)
    }

    fun previewDirect(a: Athlete, body: Body): JsonObject = directRun(a, body).read(persisted = false)

    fun startDirect(a: Athlete, body: Body): JsonObject {
        if (a.activeProgram != null) fail(409, "PROGRAM_ALREADY_ACTIVE")
        if (a.directRuns.any { !it.closed && it.state != "COMPLETED" }) fail(409, "DIRECT_CALIBRATION_IN_PROGRESS")
        val run = directRun(a, body)
        a.directRuns.forEach { it.closed = true }
        a.directRuns += run
        return run.read(persisted = true)
    }

    /** The run since the last goal restart that no program has used yet; a completed one stays active until then. */
    fun activeDirect(a: Athlete): JsonElement = a.directRuns.lastOrNull { !it.closed }?.read(persisted = true) ?: JsonNull

    private fun openRun(a: Athlete, runId: String, body: Body): DirectRun {
        val run = a.directRuns.firstOrNull { it.id == runId && !it.closed } ?: fail(404, "DIRECT_CALIBRATION_NOT_FOUND")
        if (body.int("expected_revision") != run.revision) fail(409, "DIRECT_CALIBRATION_REVISION_CONFLICT")
        return run
    }

    fun completeDirect(a: Athlete, runId: String, body: Body): JsonObject {
        val run = openRun(a, runId, body)
        if (run.state != "READY_TO_COMPLETE") fail(409, "DIRECT_CALIBRATION_NOT_READY")
        run.result = calibrate(a, run.steps)
        run.state = "COMPLETED"
        run.revision += 1
        return run.read(persisted = true)
    }

    fun discardLastDirect(a: Athlete, runId: String, body: Body): JsonObject {
        val run = openRun(a, runId, body)
        if (run.state == "COMPLETED") fail(409, "DIRECT_CALIBRATION_COMPLETED")
        val step = run.steps.lastOrNull { it.setId != null } ?: fail(409, "NO_SET_TO_DISCARD")
        resetStep(step)
        run.state = "PENDING"
        run.revision += 1
        return run.read(persisted = true)
    }

    private fun resetStep(step: CalStep) {
        sets.firstOrNull { it.id == step.setId }?.discarded = true
        step.state = "PENDING"
        step.setId = null
        step.mcvMps = null
        step.rejection = null
    }

    /** Records an uploaded set on a calibration step: eligible when it has at least one rep. */
    private fun attachStep(step: CalStep, set: UploadedSet) {
        step.setId = set.id
        step.mcvMps = set.bestMcv
        step.state = if (set.reps.isEmpty()) "UNAVAILABLE" else "ELIGIBLE"
        step.rejection = if (set.reps.isEmpty()) "NO_VALID_REPS" else null
    }

    /** Fits the load-velocity line of six eligible steps (fastest rep each); it becomes the athlete's profile. */
    private fun calibrate(a: Athlete, steps: List<CalStep>): CalResult {
        val points = steps.map { it.loadKg.toDouble() to it.mcvMps!! }
        val line = StubAnalysis.line(points)
        // Without a falling line, the heaviest step is read with the population relation.
        val e1rm = line?.let(StubAnalysis::e1rmFromLine)?.takeIf { it > points.maxOf { p -> p.first } }
            ?: points.maxBy { it.first }.let { (load, mcv) -> load / (StubAnalysis.populationPercent(mcv).coerceIn(20.0, 100.0) / 100) }
        a.line = line
        a.lineE1rm = e1rm
        a.lineUpdatedAt = now()
        a.lineObservations = points.size
        return CalResult(StubAnalysis.kg(e1rm), steps.map { it.setId!! })
    }

    fun activeLegacy(a: Athlete): JsonElement = a.legacyCalibrations.lastOrNull { !it.closed }?.read() ?: JsonNull

    /** Six steps at 50..90 % of the entered 1RM, rounded to the plate increment. */
    fun startLegacy(a: Athlete, body: Body): JsonObject {
        val entered = body.dec("entered_1rm_kg")
        val increment = body.dec("plate_increment_kg")
        if (!validKg(entered, 1000) || !validKg(increment, 100)) fail(422, "invalid loads")
        val goal = requireGoal(a)
        if (a.activeProgram != null) fail(409, "PROGRAM_ALREADY_ACTIVE")
        // A restart with a new 1RM replaces the open calibration.
        a.legacyCalibrations.forEach { it.closed = true }
        val steps = listOf(50, 60, 70, 80, 85, 90).mapIndexed { index, percent ->
            val reps = when {
                percent <= 60 -> 3
                percent <= 80 -> 2
                else -> 1
            }
            CalStep(index + 1, StubAnalysis.roundTo(entered.toDouble() * percent / 100, increment), 1, reps, 3, loadPercentage = BigDecimal(percent).movePointLeft(2))
        }
        return LegacyCalibration(uuid(), goal, StubAnalysis.kg(entered), StubAnalysis.kg(increment), steps)
            .also { a.legacyCalibrations += it }.read()
    }

    private fun openLegacy(a: Athlete, id: String, body: Body): LegacyCalibration {
        val calibration = a.legacyCalibrations.firstOrNull { it.id == id && !it.closed } ?: fail(404, "CALIBRATION_NOT_FOUND")
        if (body.int("expected_revision") != calibration.revision) fail(409, "CALIBRATION_REVISION_CONFLICT")
        return calibration
    }

    fun completeLegacy(a: Athlete, id: String, body: Body): JsonObject {
        val calibration = openLegacy(a, id, body)
        if (calibration.state != "READY_TO_COMPLETE") fail(409, "CALIBRATION_NOT_READY")
        calibration.result = calibrate(a, calibration.steps)
        calibration.state = "COMPLETED"
        calibration.revision += 1
        return calibration.read()
    }

    fun discardLegacySet(a: Athlete, id: String, setId: String, body: Body): JsonObject {
        val calibration = openLegacy(a, id, body)
        if (calibration.state == "COMPLETED") fail(409, "CALIBRATION_COMPLETED")
        val step = calibration.steps.firstOrNull { it.setId == setId } ?: fail(404, "SET_NOT_IN_CALIBRATION")
        resetStep(step)
        calibration.state = "PENDING"
        calibration.revision += 1
        return calibration.read()
    }

    // ---- Programs and sessions ----

    fun activeProgram(a: Athlete): JsonElement = a.activeProgram?.read() ?: JsonNull

    /** Needs the goal and a completed calibration since the goal was chosen; 16 sessions of 3 work sets. */
    fun startProgram(a: Athlete, body: Body): JsonObject {
        val entered = body.dec("entered_1rm_kg")
        val increment = body.dec("plate_increment_kg")
        if (!validKg(entered, 1000) || !validKg(increment, 100)) fail(422, "invalid loads")
        val goal = requireGoal(a)
        if (a.activeProgram != null) fail(409, "PROGRAM_ALREADY_ACTIVE")
        val calibrated = a.directRuns.filter { !it.closed && it.state == "COMPLETED" } +
            a.legacyCalibrations.filter { !it.closed && it.state == "COMPLETED" }
        if (calibrated.isEmpty()) fail(409, "CALIBRATION_REQUIRED")
        a.directRuns.forEach { it.closed = true }
        a.legacyCalibrations.forEach { it.closed = true }
        val base = mapOf("STRENGTH" to 80.0, "HYPERTROPHY" to 70.0, "STRENGTH_ENDURANCE" to 60.0).getValue(goal)
        val cap = if (goal == "STRENGTH") BigDecimal(25) else BigDecimal(50)
        val sessions = (1..16).map {
            val week = (it - 1) / 3
            ProgramSession(uuid(), it, week * 7 + (it - 1) % 3 * 2, StubAnalysis.kg(base + week * 1.25).movePointLeft(2), cap)
        }
        return Program(uuid(), goal, StubAnalysis.kg(entered), StubAnalysis.kg(increment), sessions)
            .also { a.programs += it }.read()
    }

    fun controlProgram(a: Athlete, body: Body, target: String): JsonObject {
        val program = a.activeProgram ?: fail(404, "NO_ACTIVE_PROGRAM")
        if (body.int("expected_revision") != program.revision) fail(409, "PROGRAM_REVISION_CONFLICT")
        if (program.state == target) fail(409, "PROGRAM_ALREADY_$target")
        program.state = target
        program.revision += 1
        return program.controlRead()
    }

    fun advanceProgram(a: Athlete, body: Body): JsonObject {
        val program = a.activeProgram ?: fail(404, "NO_ACTIVE_PROGRAM")
        val previous = program.currentSession
        if (program.state != "ACTIVE") fail(409, "PROGRAM_PAUSED")
        if (body.str("current_session_id") != previous.id) fail(409, "SESSION_NOT_CURRENT")
        if (previous.execution?.state != "FINISHED") fail(409, "SESSION_NOT_FINISHED")
        if (program.current == program.sessions.size) fail(409, "PROGRAM_HAS_NO_NEXT_SESSION")
        program.current += 1
        program.revision += 1
        return program.read("previous_session_id" to previous.id)
    }

    private fun session(a: Athlete, sessionId: String): Pair<Program, ProgramSession> =
        a.programs.firstNotNullOfOrNull { program -> program.sessions.firstOrNull { it.id == sessionId }?.let { program to it } }
            ?: fail(404, "SESSION_NOT_FOUND")

    private fun execution(a: Athlete, sessionId: String): Triple<Program, ProgramSession, Execution> {
        val (program, session) = session(a, sessionId)
        return Triple(program, session, session.execution ?: fail(404, "SESSION_NOT_STARTED"))
    }

    private fun Execution.checkRevision(body: Body) {
        if (body.int("expected_revision") != revision) fail(409, "SESSION_REVISION_CONFLICT")
    }

    /** The velocity the athlete should reach at [loadKg]: from the calibration line, else the population relation. */
    private fun expectedMcv(a: Athlete, program: Program, loadKg: BigDecimal): Double =
        a.line?.let { it.intercept + it.slope * loadKg.toDouble() }?.takeIf { it > 0.1 }
            ?: StubAnalysis.populationVelocity(loadKg.toDouble() / program.e1rmKg.toDouble() * 100).coerceAtLeast(0.1)

    fun executionRead(a: Athlete, sessionId: String): JsonObject {
        val (program, session, execution) = execution(a, sessionId)
        return obj(
            "contract_version" to EXECUTION_CONTRACT,
            "training_session_id" to session.id,
            "baseline_id" to program.baselineId,
            "state" to execution.state,
            "revision" to execution.revision,
            "expected_first_mcv_mps" to dec(expectedMcv(a, program, execution.prescriptions.first().assignedKg)),
            "velocity_loss_cap_pct" to session.capPct,
            "rest_seconds" to 240,
            "plate_increment_kg_snapshot" to program.plateIncrementKg,
            "work_prescriptions" to execution.prescriptions.map {
                obj(
                    "prescription_id" to it.id, "ordinal" to it.ordinal, "exercise_type" to "BENCH_PRESS",
                    "assigned_load_kg" to it.assignedKg, "planned_load_kg" to it.plannedKg, "set_origin" to "PRESCRIBED",
                    "rest_seconds" to 240, "target_reps_min" to it.repsMin, "target_reps_max" to it.repsMax,
                )
            },
            "assessments" to execution.assessments.map { it.read(session) },
        )
    }

    fun startSession(a: Athlete, sessionId: String): JsonObject {
        val (program, session) = session(a, sessionId)
        if (program !== a.activeProgram || session !== program.currentSession) fail(409, "SESSION_NOT_CURRENT")
        if (program.state != "ACTIVE") fail(409, "PROGRAM_PAUSED")
        if (session.execution == null) {
            val load = StubAnalysis.roundTo(program.e1rmKg.toDouble() * session.loadPercentage.toDouble(), program.plateIncrementKg)
            val (low, high) = mapOf("STRENGTH" to (3 to 5), "HYPERTROPHY" to (8 to 12), "STRENGTH_ENDURANCE" to (12 to 15)).getValue(program.goal)
            session.execution = Execution((1..3).map { Prescription(uuid(), it, load, load, low, high) })
            workout(a, session.id, "VBT", "Тренировка ${session.ordinal}/16")
        }
        return executionRead(a, sessionId)
    }

    fun overrideLoad(a: Athlete, sessionId: String, prescriptionId: String, body: Body): JsonObject {
        val (_, _, execution) = execution(a, sessionId)
        val load = body.dec("actual_load_kg")
        if (load.signum() <= 0 || load > BigDecimal(1000)) fail(422, "invalid actual_load_kg")
        if (execution.state != "ACTIVE") fail(409, "SESSION_FINISHED")
        execution.checkRevision(body)
        val prescription = execution.prescriptions.firstOrNull { it.id == prescriptionId } ?: fail(404, "PRESCRIPTION_NOT_FOUND")
        if (execution.assessments.any { it.prescriptionId == prescriptionId }) fail(409, "PRESCRIPTION_ALREADY_ASSESSED")
        prescription.assignedKg = StubAnalysis.kg(load)
        execution.revision += 1
        return executionRead(a, sessionId)
    }

    /**
     * The assessment rule: too few reps asks the athlete; a velocity loss at or past the session's
     * cap lightens the next set by 5 % (to the plate step), or stops the session on its last set;
     * otherwise the next set keeps the load of the set just assessed.
     */
    fun assess(a: Athlete, sessionId: String, prescriptionId: String, body: Body): JsonObject {
        val (program, session, execution) = execution(a, sessionId)
        if (execution.state != "ACTIVE") fail(409, "SESSION_FINISHED")
        execution.checkRevision(body)
        val prescription = execution.prescriptions.firstOrNull { it.id == prescriptionId } ?: fail(404, "PRESCRIPTION_NOT_FOUND")
        if (execution.assessments.any { it.prescriptionId == prescriptionId }) fail(409, "PRESCRIPTION_ALREADY_ASSESSED")
        val set = sets.firstOrNull { it.id == body.str("source_set_id") && it.athlete === a && !it.discarded } ?: fail(404, "SET_NOT_FOUND")
        if (set.fields["training_session_id"] != sessionId || set.fields["prescription_id"] != prescriptionId) fail(422, "SET_NOT_FOR_PRESCRIPTION")
        val next = execution.prescriptions.firstOrNull { it.ordinal == prescription.ordinal + 1 }
        val first = set.reps.firstOrNull()?.mcvMps
        val loss = StubAnalysis.velocityLossPct(set.reps)
        val replaced = next?.assignedKg
        var adjustment: Double? = null
        var nextKg: BigDecimal? = null
        val decision = when {
            first == null || set.reps.size < prescription.repsMin -> "MANUAL_CHOICE_REQUIRED"
            loss == null || loss < session.capPct.toDouble() -> {
                next?.assignedKg = prescription.assignedKg
                "CONTINUE"
            }
            next == null -> "STOP_CURRENT_SET"
            else -> {
                adjustment = -5.0
                nextKg = StubAnalysis.roundTo(prescription.assignedKg.toDouble() * 0.95, program.plateIncrementKg)
                next.assignedKg = nextKg
                "ADJUST_NEXT_SET"
            }
        }
        execution.revision += 1
        val assessment = Assessment(
            prescriptionId, set.id, prescription.ordinal, execution.revision,
            if (decision == "MANUAL_CHOICE_REQUIRED") decision else "ASSESSED", decision,
            decision == "STOP_CURRENT_SET", loss, nextKg, first, set.bestMcv, adjustment, replaced,
        )
        execution.assessments += assessment
        return assessment.read(session)
    }

    fun manualDecision(a: Athlete, sessionId: String, prescriptionId: String, body: Body): JsonObject {
        val (_, session, execution) = execution(a, sessionId)
        if (execution.state != "ACTIVE") fail(409, "SESSION_FINISHED")
        execution.checkRevision(body)
        val assessment = execution.assessments.lastOrNull { it.prescriptionId == prescriptionId && it.state == "MANUAL_CHOICE_REQUIRED" }
            ?: fail(409, "NO_MANUAL_CHOICE_PENDING")
        val action = body.str("action")
        val next = execution.prescriptions.firstOrNull { it.ordinal == assessment.ordinal + 1 }
        when (action) {
            "KEEP_CURRENT" -> assessment.decision = "CONTINUE"
            "USE_NEXT_LOAD" -> {
                val load = body.str("next_load_kg").toBigDecimalOrNull()?.takeIf { it.signum() > 0 && it <= BigDecimal(1000) }
                    ?: fail(422, "invalid next_load_kg")
                (next ?: fail(409, "NO_NEXT_SET")).assignedKg = StubAnalysis.kg(load)
                assessment.decision = "ADJUST_NEXT_SET"
            }
            "FINISH_SESSION" -> {
                assessment.decision = "CONTINUE"
                finishExecution(a, sessionId, execution)
            }
            else -> fail(422, "unknown action")
        }
        assessment.state = "ASSESSED"
        assessment.manuallyResolved = true
        execution.revision += 1
        return obj(
            "contract_version" to EXECUTION_CONTRACT,
            "training_session_id" to session.id,
            "prescription_id" to prescriptionId,
            "state" to if (execution.state == "FINISHED") "FINISHED" else "CONTINUED",
            "decision" to action,
            "revision" to execution.revision,
            "next_load_kg" to next?.assignedKg?.toPlainString()?.takeIf { execution.state == "ACTIVE" },
        )
    }

    fun discardSessionSet(a: Athlete, sessionId: String, setId: String, body: Body): JsonObject {
        val (program, session, execution) = execution(a, sessionId)
        if (execution.state != "ACTIVE") fail(409, "SESSION_FINISHED")
        execution.checkRevision(body)
        val assessment = execution.assessments.firstOrNull { it.setId == setId } ?: fail(404, "SET_NOT_IN_SESSION")
        if (assessment !== execution.assessments.maxBy { it.ordinal }) fail(409, "ONLY_LATEST_SET_CAN_BE_DISCARDED")
        execution.assessments.remove(assessment)
        if (assessment.nextKg != null) {
            execution.prescriptions.firstOrNull { it.ordinal == assessment.ordinal + 1 }?.assignedKg = assessment.replacedNextKg!!
        }
        sets.firstOrNull { it.id == setId }?.discarded = true
        execution.revision += 1
        return obj(
            "contract_version" to EXECUTION_CONTRACT,
            "training_session_id" to session.id,
            "baseline_id" to program.baselineId,
            "state" to execution.state,
            "revision" to execution.revision,
            "expected_first_mcv_mps" to dec(expectedMcv(a, program, execution.prescriptions.first().assignedKg)),
        )
    }

    private fun finishExecution(a: Athlete, sessionId: String, execution: Execution) {
        execution.state = "FINISHED"
        execution.finishedAt = now()
        a.workouts.firstOrNull { it.id == sessionId }?.finishedAt = execution.finishedAt
    }

    fun finishSession(a: Athlete, sessionId: String, body: Body): JsonObject {
        val (_, session, execution) = execution(a, sessionId)
        if (execution.state != "ACTIVE") fail(409, "SESSION_ALREADY_FINISHED")
        execution.checkRevision(body)
        finishExecution(a, sessionId, execution)
        execution.revision += 1
        return obj(
            "contract_version" to EXECUTION_CONTRACT,
            "training_session_id" to session.id,
            "state" to "FINISHED",
            "revision" to execution.revision,
            "finish_origin" to "USER",
            "summary" to summary(a, sessionId),
        )
    }

    fun reopenSession(a: Athlete, sessionId: String, body: Body): JsonObject {
        val (program, session, execution) = execution(a, sessionId)
        if (execution.state != "FINISHED") fail(409, "SESSION_NOT_FINISHED")
        // The session the program just advanced from reopens too while its successor is not started; the program goes back to it.
        val current = program.currentSession
        val previous = session.ordinal == current.ordinal - 1 && current.execution == null
        if (program !== a.activeProgram || (session !== current && !previous)) fail(409, "SESSION_NOT_CURRENT")
        execution.checkRevision(body)
        if (previous) {
            program.current = session.ordinal
            program.revision += 1
        }
        execution.state = "ACTIVE"
        execution.finishedAt = null
        a.workouts.firstOrNull { it.id == sessionId }?.finishedAt = null
        execution.revision += 1
        return obj("contract_version" to EXECUTION_CONTRACT, "training_session_id" to session.id, "state" to "REOPENED", "revision" to execution.revision)
    }

    fun summary(a: Athlete, sessionId: String): JsonObject {
        val (program, session, execution) = execution(a, sessionId)
        val done = execution.assessments.sortedBy { it.ordinal }.map { assessment -> assessment to sets.first { it.id == assessment.setId } }
        return obj(
            "training_session_id" to session.id,
            "completion" to if (done.size == 3) "FULL" else "PARTIAL",
            "program_session_ordinal" to session.ordinal,
            "program_session_total" to 16,
            "goal" to program.goal,
            "sets" to done.map { (assessment, set) ->
                obj(
                    "ordinal" to assessment.ordinal,
                    "source_set_id" to set.id,
                    "actual_load_kg" to set.weightKg,
                    "accepted_rep_count" to set.reps.size,
                    "assessment_state" to if (assessment.manuallyResolved) "MANUAL_RESOLVED" else assessment.state,
                    "assessment_decision" to assessment.decision,
                )
            },
            "completed_sets" to done.size,
            "completed_reps" to done.sumOf { it.second.reps.size },
            "tonnage_kg" to StubAnalysis.kg(done.sumOf { it.second.weightKg.toDouble() * it.second.reps.size }),
        )
    }

    /**
     * Options for the session's weight: the planned load, the load of the last finished session,
     * and a stronger or weaker one when the last session's first rep puts the 1RM more than 2 %
     * away from the program's.
     */
    fun weightRecommendation(a: Athlete, sessionId: String): JsonObject {
        val (program, session) = session(a, sessionId)
        val percent = session.loadPercentage.toDouble()
        val lastSet = program.sessions.mapNotNull { it.execution }.filter { it.state == "FINISHED" }.maxByOrNull { it.finishedAt!! }
            ?.assessments?.minByOrNull { it.ordinal }?.let { first -> sets.firstOrNull { it.id == first.setId } }
        // The calibration line moved through the last first rep, or the population relation.
        val measured = lastSet?.reps?.firstOrNull()?.let { rep ->
            val load = lastSet.weightKg.toDouble()
            a.line?.takeIf { it.slope < 0 }?.let { load + (StubAnalysis.BENCH_MVT_MPS - rep.mcvMps) / it.slope }
                ?: (load / (StubAnalysis.populationPercent(rep.mcvMps).coerceIn(20.0, 100.0) / 100))
        }
        val planned = program.e1rmKg.toDouble()
        fun reply(state: String, reason: String?, options: List<JsonObject>) = obj(
            "contract_version" to "solo-weight-recommendation-v1",
            "training_session_id" to session.id,
            "state" to state,
            "unavailable_reason" to reason,
            "e1rm_kg" to StubAnalysis.kg(measured ?: planned),
            "load_percentage" to session.loadPercentage,
            "options" to options,
        )
        if (a.equipment == null) return reply("UNAVAILABLE", "EQUIPMENT_NOT_SET", emptyList())
        fun option(loadKg: Double, code: String, text: String, recommended: Boolean): JsonObject? {
            val (exact, lower, higher) = layouts(a, StubAnalysis.roundTo(loadKg, program.plateIncrementKg))
            return (exact ?: lower ?: higher)?.read("reason_code" to code, "reason_text" to text, "recommended" to recommended)
        }
        val change = when {
            measured == null -> null
            measured > planned * 1.02 -> "STRONGER" to "По скорости прошлой тренировки можно взять больше"
            measured < planned * 0.98 -> "WEAKER" to "По скорости прошлой тренировки стоит взять меньше"
            else -> null
        }
        return reply(
            "READY",
            null,
            listOfNotNull(
                option(planned * percent, "PLANNED", "По плану программы", change == null),
                lastSet?.let { option(it.weightKg.toDouble(), "LAST_SESSION", "Как на прошлой тренировке", false) },
                change?.let { (code, text) -> option(measured!! * percent, code, text, true) },
            ),
        )
    }

    // ---- Measurement sessions ----

    fun measurements(a: Athlete, page: Int, pageSize: Int): JsonObject {
        if (page < 1 || pageSize !in 1..50) fail(422, "invalid page")
        val all = a.measurements.sortedByDescending { it.startedAt }
        return obj(
            "page" to page, "page_size" to pageSize, "total" to all.size, "has_next" to (page * pageSize < all.size),
            "items" to all.drop((page - 1) * pageSize).take(pageSize).map { it.read(a, setsOf(it.workoutId)) },
        )
    }

    /** The client's session id makes a repeated create answer with the session it made. */
    fun createMeasurement(a: Athlete, body: Body): Reply {
        val clientId = body.str("client_session_id")
        if (runCatching { UUID.fromString(clientId).toString() == clientId.lowercase() }.getOrNull() != true) fail(422, "client_session_id must be a UUID")
        a.measurements.firstOrNull { it.clientSessionId.equals(clientId, ignoreCase = true) }?.let {
            return Reply(200, it.read(a, setsOf(it.workoutId)))
        }
        val startedAt = now()
        val name = "Тренировка " + DateTimeFormatter.ofPattern("dd.MM").format(startedAt.atZone(zone))
        val measurement = Measurement(uuid(), uuid(), clientId, name, startedAt)
        a.measurements += measurement
        workout(a, measurement.workoutId, "MEASUREMENT", name, measurement.id)
        return Reply(201, measurement.read(a, emptyList()))
    }

    private fun measurement(a: Athlete, id: String) = a.measurements.firstOrNull { it.id == id } ?: fail(404, "MEASUREMENT_SESSION_NOT_FOUND")

    fun measurementRead(a: Athlete, id: String): JsonObject = measurement(a, id).let { it.read(a, setsOf(it.workoutId)) }

    fun finishMeasurement(a: Athlete, id: String): JsonObject {
        val measurement = measurement(a, id)
        if (measurement.finishedAt == null) {
            measurement.finishedAt = now()
            a.workouts.first { it.id == measurement.workoutId }.finishedAt = measurement.finishedAt
        }
        return measurement.read(a, setsOf(measurement.workoutId))
    }

    // ---- Rep-max attempts ----

    private fun attempt(a: Athlete, id: String) = a.attempts.firstOrNull { it.id == id } ?: fail(404, "ATTEMPT_NOT_FOUND")

    fun startAttempt(a: Athlete, body: Body): Reply {
        val load = body.dec("load_kg")
        if (load.signum() <= 0 || load > BigDecimal(1000)) fail(422, "invalid load_kg")
        val attempt = Attempt(uuid(), StubAnalysis.kg(load), uuid())
        a.attempts += attempt
        return Reply(201, attempt.read())
    }

    fun attemptRead(a: Athlete, id: String): JsonObject = attempt(a, id).read()

    /** Epley from the confirmed reps; the personal best is the best display estimate so far. */
    fun confirmAttempt(a: Athlete, id: String, body: Body): JsonObject {
        val attempt = attempt(a, id)
        if (attempt.status != "UPLOADED") fail(409, "ATTEMPT_NOT_UPLOADED")
        if (body.int("expected_revision") != attempt.revision) fail(409, "ATTEMPT_REVISION_CONFLICT")
        if (!body.bool("declared_near_failure")) fail(422, "declared_near_failure must be true")
        val reps = (if (body.has("confirmed_reps")) body.int("confirmed_reps") else attempt.detectedReps)
            ?.takeIf { it in 1..12 } ?: fail(422, "confirmed_reps must be 1..12")
        val prior = a.estimates.maxByOrNull { it.displayKg }
        val raw = StubAnalysis.epley(attempt.loadKg.toDouble(), reps)
        val estimate = Estimate(uuid(), attempt.setId!!, reps, attempt.loadKg, StubAnalysis.kg(raw), StubAnalysis.roundTo(raw, BigDecimal("0.5")), now())
        a.estimates += estimate
        attempt.confirmedReps = reps
        attempt.status = "CONFIRMED"
        attempt.revision += 1
        return attempt.read(
            "actual_load_kg" to attempt.loadKg,
            "estimate" to estimate.read(),
            "prior_personal_best_kg" to prior?.displayKg,
            "prior_personal_best_date" to prior?.createdAt,
            "is_new_record" to (prior == null || estimate.displayKg > prior.displayKg),
            "delta_kg" to StubAnalysis.kg(estimate.displayKg - (prior?.displayKg ?: BigDecimal.ZERO)),
            "milestone" to milestone(a),
        )
    }

    fun discardAttempt(a: Athlete, id: String, body: Body): JsonObject {
        val attempt = attempt(a, id)
        if (attempt.status !in setOf("STARTED", "UPLOADED")) fail(409, "ATTEMPT_NOT_OPEN")
        if (body.int("expected_revision") != attempt.revision) fail(409, "ATTEMPT_REVISION_CONFLICT")
        sets.firstOrNull { it.id == attempt.setId }?.discarded = true
        attempt.status = "DISCARDED"
        attempt.revision += 1
        return attempt.read()
    }

    // ---- Progress, dashboard, weekly strength ----

    /** The 5 kg mark below a best, the next one above it, and how far the best is between them. */
    private fun mark(bestKg: BigDecimal): Triple<BigDecimal, BigDecimal, BigDecimal> {
        val lower = BigDecimal(floor(bestKg.toDouble() / 5) * 5)
        return Triple(StubAnalysis.kg(lower), StubAnalysis.kg(lower + BigDecimal(5)), (bestKg - lower).divide(BigDecimal(5), 2, RoundingMode.HALF_UP))
    }

    private fun milestone(a: Athlete): JsonObject? {
        val best = a.estimates.maxByOrNull { it.displayKg } ?: return null
        var record = BigDecimal.ZERO
        val improvements = a.estimates.count { estimate -> (estimate.displayKg > record).also { if (it) record = estimate.displayKg } }
        val (lower, target, fraction) = mark(best.displayKg)
        return obj(
            "source_estimate_id" to best.id, "personal_best_kg" to best.displayKg, "target_kg" to target,
            "lower_kg" to lower, "fraction" to fraction, "revision" to improvements,
        )
    }

    /** The 1RM of each bench set of the measurement sessions: its fastest rep on the population relation, as the quick analysis. */
    private fun measurementE1rms(a: Athlete): List<Pair<Instant, BigDecimal>> =
        a.measurements.flatMap { setsOf(it.workoutId) }.filter { it.exercise == "BENCH_PRESS" }.sortedBy { it.createdAt }.mapNotNull { set ->
            set.bestMcv?.let(StubAnalysis::populationPercent)?.takeIf { it > 20 && it <= 100 }
                ?.let { set.createdAt to StubAnalysis.roundTo(set.weightKg.toDouble() / (it / 100), BigDecimal("0.5")) }
        }

    /** The profile estimate is the calibration line's 1RM, else the latest from the measurement sets. */
    fun progress(a: Athlete): JsonObject {
        val measured = measurementE1rms(a).takeIf { a.lineE1rm == null }.orEmpty()
        val profile = (a.lineE1rm?.let(StubAnalysis::kg) ?: measured.lastOrNull()?.second)?.let { e1rm ->
            val (lower, target, fraction) = mark(e1rm)
            obj(
                "e1rm_kg" to e1rm, "lower_kg" to lower, "target_kg" to target, "fraction" to fraction,
                "r_squared" to dec(a.line?.rSquared?.takeIf { measured.isEmpty() }),
                "observation_count" to if (measured.isEmpty()) a.lineObservations else measured.size,
                "updated_at" to (measured.lastOrNull()?.first ?: a.lineUpdatedAt),
            )
        }
        return obj(
            "contract_version" to STRENGTH_CONTRACT,
            "state" to if (a.estimates.isEmpty()) "UNAVAILABLE" else "AVAILABLE",
            "unavailable_reason" to if (a.estimates.isEmpty()) "NO_QUALIFYING_REP_MAX" else null,
            "formula_version" to "epley-v1",
            "series_key" to "BENCH_PRESS",
            "estimates" to a.estimates.sortedByDescending { it.createdAt }.map { it.read() },
            "milestone" to milestone(a),
            "profile_estimate" to profile,
        )
    }

    /** Readiness from the hours since the last finished program session: under 48 recovering, to 96 optimal, then overdue. */
    fun dashboard(a: Athlete): JsonObject {
        val program = a.activeProgram
        val finished = a.programs.flatMap { p -> p.sessions.mapNotNull { s -> s.execution?.takeIf { it.state == "FINISHED" }?.let { s to it } } }
            .maxByOrNull { it.second.finishedAt!! }
        val readiness = finished?.let { (session, execution) ->
            val hours = Duration.between(execution.finishedAt, now()).toMinutes() / 60.0
            val (status, score) = when {
                hours < 48 -> "RECOVERING" to (hours / 48 * 80).toInt()
                hours <= 96 -> "OPTIMAL" to 100
                else -> "OVERDUE" to maxOf(40, (196 - hours).toInt())
            }
            obj(
                "state" to "AVAILABLE",
                "unavailable_reason" to null,
                "facts" to obj(
                    "id" to UUID.nameUUIDFromBytes("readiness:${session.id}".toByteArray()).toString(),
                    "policy_version" to READINESS_POLICY,
                    "score" to score,
                    "status" to status,
                    "source_training_session_id" to session.id,
                    "source_completed_at" to execution.finishedAt,
                    "calculated_at" to now(),
                    "elapsed_hours" to dec(hours, 1),
                    "athlete_timezone" to zone.id,
                    "local_date" to LocalDate.ofInstant(now(), zone),
                ),
            )
        } ?: obj("state" to "UNAVAILABLE", "unavailable_reason" to "NO_QUALIFYING_COMPLETED_VBT_SESSION", "facts" to null)
        return obj(
            "contract_version" to DASHBOARD_CONTRACT,
            "state" to if (program == null) "UNAVAILABLE" else "AVAILABLE",
            "unavailable_reason" to if (program == null) "NO_ACTIVE_VBT_PROGRAM" else null,
            "program" to program?.read(),
            "next_session" to program?.currentSession?.read(),
            "readiness" to readiness,
            "strength_progress" to progress(a),
        )
    }

    /**
     * Strength now against a week ago: the rep-max personal best if there is one, else the
     * calibration line's 1RM and those of the measurement sets, the latest at each time.
     */
    fun weeklyStrength(a: Athlete): JsonObject {
        val now = now()
        val weekAgo = now.minus(Duration.ofDays(7))
        val (source, points) = if (a.estimates.isNotEmpty()) {
            var best = BigDecimal.ZERO
            "REP_MAX_PERSONAL_BEST" to a.estimates.sortedBy { it.createdAt }.mapNotNull { e ->
                if (e.displayKg > best) e.createdAt to e.displayKg.also { best = it } else null
            }
        } else {
            "LOAD_VELOCITY_PROFILE" to (listOfNotNull(a.lineUpdatedAt?.let { it to StubAnalysis.kg(a.lineE1rm!!) }) + measurementE1rms(a))
                .sortedBy { it.first }
        }
        val current = points.lastOrNull { !it.first.isAfter(now) }
        val baseline = points.lastOrNull { !it.first.isAfter(weekAgo) }
        return obj(
            "contract_version" to "solo-vbt-weekly-strength-v1",
            "state" to if (baseline != null) "AVAILABLE" else "UNAVAILABLE",
            "unavailable_reason" to when {
                current == null -> "CURRENT_VALUE_UNAVAILABLE"
                baseline == null -> "NO_COMPARABLE_HISTORY"
                else -> null
            },
            "source" to source.takeIf { current != null },
            "current_kg" to current?.second,
            "baseline_kg" to baseline?.second,
            "delta_kg" to baseline?.let { StubAnalysis.kg(current!!.second - it.second) },
            "current_as_of" to now,
            "baseline_as_of" to weekAgo,
            "current_value_at" to current?.first,
            "baseline_value_at" to baseline?.first,
            "method_version" to "stub-weekly-strength-v1",
            "exercise_variant" to "BENCH_PRESS",
            "series_key" to "BENCH_PRESS",
        )
    }

    // ---- Sets ----

    private fun workout(a: Athlete, id: String, kind: String, name: String, contextId: String = id): Workout =
        a.workouts.firstOrNull { it.id == id } ?: Workout(id, kind, name, contextId, now()).also { a.workouts += it }

    private fun setsOf(workoutId: String) = sets.filter { it.workoutId == workoutId && !it.discarded }

    /** POST /api/v1/sets: keeps the metadata and the TSV, derives the reps, and books the set where its fields link it. */
    fun uploadSet(user: User, fields: Map<String, String>, file: ByteArray?, fileName: String?): Reply {
        val a = user.athlete
        fun field(name: String) = fields[name] ?: fail(422, "$name required")
        val exercise = field("exercise_type").takeIf { it in setOf("SQUAT", "BENCH_PRESS", "DEADLIFT", "OVERHEAD_PRESS") } ?: fail(422, "unknown exercise_type")
        val weight = field("weight").takeIf { Regex("^(?:0|[1-9][0-9]*)\\.[0-9]{2}$").matches(it) }?.toBigDecimal()
            ?.takeIf { it.signum() > 0 } ?: fail(422, "invalid weight")
        listOf(
            "kit_id", "client_set_id", "athlete_id", "measurement_session_id", "prescription_id", "training_session_id",
            "vbt_calibration_id", "vbt_direct_calibration_id", "vbt_rep_max_attempt_id",
        ).forEach { name ->
            val value = fields[name] ?: return@forEach
            if (runCatching { UUID.fromString(value).toString() == value.lowercase() }.getOrNull() != true) fail(422, "$name must be a UUID")
        }
        if (field("athlete_id") != a.id) fail(404, "ATHLETE_NOT_FOUND")
        if (kits.none { it.id == field("kit_id") && it.ownerId == user.id }) fail(422, "UNKNOWN_SENSOR_KIT")
        val clientSetId = field("client_set_id")
        // A repeated upload of the same capture answers with the set it already made.
        sets.firstOrNull { it.athlete === a && it.clientSetId == clientSetId }?.let { return Reply(201, obj("set_id" to it.id)) }
        if (file == null || fileName != "$clientSetId.csv") fail(422, "file must be <client_set_id>.csv")
        val reps = try {
            StubAnalysis.reps(file)
        } catch (e: RuntimeException) {
            fail(422, "INVALID_RAW_FILE: ${e.message}")
        }
        val ordinal = fields["set_ordinal"]?.toIntOrNull()
        var onStored: (UploadedSet) -> Unit = {}
        val workoutId = when {
            fields["measurement_session_id"] != null -> {
                val measurement = measurement(a, fields.getValue("measurement_session_id"))
                if (measurement.finishedAt != null) fail(409, "MEASUREMENT_SESSION_FINISHED")
                measurement.workoutId
            }
            fields["vbt_direct_calibration_id"] != null -> {
                val run = a.directRuns.firstOrNull { it.id == fields["vbt_direct_calibration_id"] && !it.closed } ?: fail(404, "DIRECT_CALIBRATION_NOT_FOUND")
                // Steps are recorded in order; a rejected step has to be discarded first.
                val step = run.steps.firstOrNull { it.state != "ELIGIBLE" }
                if (run.state != "PENDING" || step?.state != "PENDING" || step.ordinal != ordinal) fail(409, "STEP_NOT_PENDING")
                onStored = { set ->
                    attachStep(step, set)
                    if (run.steps.all { it.state == "ELIGIBLE" }) run.state = "READY_TO_COMPLETE"
                    run.revision += 1
                }
                workout(a, run.id, "VBT", "Калибровка").id
            }
            fields["vbt_calibration_id"] != null -> {
                val calibration = a.legacyCalibrations.firstOrNull { it.id == fields["vbt_calibration_id"] && !it.closed } ?: fail(404, "CALIBRATION_NOT_FOUND")
                val step = calibration.steps.firstOrNull { it.prescriptionId == fields["prescription_id"] && it.ordinal == ordinal }
                if (fields["training_session_id"] != calibration.trainingSessionId || step == null) fail(422, "SET_NOT_FOR_CALIBRATION_STEP")
                if (calibration.state == "COMPLETED" || step.state != "PENDING") fail(409, "STEP_NOT_PENDING")
                onStored = { set ->
                    attachStep(step, set)
                    if (calibration.steps.all { it.state == "ELIGIBLE" }) calibration.state = "READY_TO_COMPLETE"
                    calibration.revision += 1
                }
                workout(a, calibration.trainingSessionId, "VBT", "Калибровка").id
            }
            fields["vbt_rep_max_attempt_id"] != null -> {
                val attempt = attempt(a, fields.getValue("vbt_rep_max_attempt_id"))
                if (attempt.status != "STARTED") fail(409, "ATTEMPT_NOT_OPEN")
                if (attempt.loadKg.compareTo(weight) != 0) fail(422, "WEIGHT_DIFFERS_FROM_ATTEMPT")
                onStored = { set ->
                    attempt.setId = set.id
                    attempt.detectedReps = set.reps.size.takeIf { it in 1..12 }
                    attempt.status = "UPLOADED"
                    attempt.revision += 1
                }
                workout(a, attempt.workoutId, "SOLO", "Проверка максимума", attempt.id).id
            }
            fields["training_session_id"] != null -> {
                val (_, session) = session(a, fields.getValue("training_session_id"))
                val execution = session.execution ?: fail(409, "SESSION_NOT_STARTED")
                if (execution.state != "ACTIVE") fail(409, "SESSION_FINISHED")
                fields["prescription_id"]?.let { pid -> if (execution.prescriptions.none { it.id == pid }) fail(422, "UNKNOWN_PRESCRIPTION") }
                session.id
            }
            else -> workout(a, uuid(), "SOLO", "Быстрый подход").id
        }
        val set = UploadedSet(uuid(), a, clientSetId, exercise, StubAnalysis.kg(weight), fields.toMap(), file, reps, workoutId, now())
        sets += set
        onStored(set)
        return Reply(201, obj("set_id" to set.id))
    }

    private fun ownSet(user: User, setId: String) =
        sets.firstOrNull { it.id == setId && it.athlete === user.athlete } ?: fail(404, "SET_NOT_FOUND")

    fun acceptedSet(user: User, setId: String): JsonObject = ownSet(user, setId).acceptedRead()

    /**
     * Quick analysis: 1RM from the fastest rep with the bench press population relation; the
     * reference is the previous set of the same exercise, day and session link.
     */
    fun quickAnalysis(a: Athlete, setId: String): JsonObject {
        val set = ownSet(a.user, setId)
        val fastest = set.bestMcv
        val percent = fastest?.let(StubAnalysis::populationPercent)
        val reason = when {
            set.exercise != "BENCH_PRESS" -> "NOT_BENCH_PRESS"
            percent == null -> "MEAN_CONCENTRIC_VELOCITY_UNAVAILABLE"
            percent <= 20 || percent > 100 -> "MEAN_CONCENTRIC_VELOCITY_OUTSIDE_POPULATION_RANGE"
            else -> null
        }
        val e1rm = if (reason == null) set.weightKg.toDouble() / (percent!! / 100) else null
        val reference = sets.lastOrNull {
            it !== set && it.athlete === a && !it.discarded && it.exercise == set.exercise && it.createdAt <= set.createdAt &&
                it.fields["training_session_id"] == set.fields["training_session_id"] &&
                LocalDate.ofInstant(it.createdAt, zone) == LocalDate.ofInstant(set.createdAt, zone) && it.bestMcv != null
        }?.takeIf { fastest != null }
        return obj(
            "set_id" to set.id,
            "weight_kg" to set.weightKg.toDouble(),
            "completed_reps_count" to set.reps.size,
            "per_rep_mean_concentric_velocity_mps" to set.reps.map { it.mcvMps },
            "fastest_mean_concentric_velocity_mps" to fastest,
            "velocity_loss_pct" to StubAnalysis.velocityLossPct(set.reps),
            "estimated_1rm_kg" to e1rm,
            "estimation_method" to if (e1rm != null) "POPULATION_LOAD_VELOCITY" else null,
            "unavailable_reason" to reason,
            "load_estimates" to listOf(100, 90, 80, 70, 60, 50).takeIf { e1rm != null }.orEmpty().map {
                obj("percentage" to it, "weight_kg" to StubAnalysis.roundTo(e1rm!! * it / 100, BigDecimal("0.5")).toDouble())
            },
            "cross_set_velocity_loss_pct" to reference?.let { (it.bestMcv!! - fastest!!) / it.bestMcv!! * 100 },
            "reference_set_id" to reference?.id,
        )
    }

    /** Bench analysis per rep from the samples; the decision follows the set's velocity loss (under 10 % up, under 30 % keep, else down). */
    fun benchAnalysis(a: Athlete, setId: String): JsonObject {
        val set = ownSet(a.user, setId)
        if (set.exercise !in setOf("BENCH_PRESS", "SQUAT", "DEADLIFT")) fail(404, "NO_ANALYSIS_FOR_EXERCISE")
        val loss = StubAnalysis.velocityLossPct(set.reps)
        val applicability = when {
            set.exercise != "BENCH_PRESS" -> "NOT_APPLICABLE"
            set.reps.isEmpty() -> "INSUFFICIENT_EVIDENCE"
            else -> "APPLICABLE"
        }
        val step = BigDecimal("2.5")
        val decision = if (applicability != "APPLICABLE") null else when {
            loss == null || loss < 10 -> Triple("INCREASE", "Можно прибавить", set.weightKg + step)
            loss < 30 -> Triple("KEEP", "Оставьте вес", set.weightKg)
            else -> Triple("DECREASE", "Снизьте вес", (set.weightKg - step).max(step))
        }?.let { (code, title, next) ->
            obj(
                "decision" to code, "title" to title,
                "text" to (loss?.let { "Потеря скорости %.0f %%.".format(it) } ?: "Скорость держалась ровно."),
                "next_load_kg" to StubAnalysis.kg(next), "velocity_loss_pct" to dec(loss, 1),
            )
        }
        fun metric(value: Double?, places: Int) = obj("availability" to if (value == null) "UNAVAILABLE" else "AVAILABLE", "value" to dec(value, places))
        return obj(
            "contract_version" to PARALLEL_CONTRACT,
            "set_id" to set.id,
            "exercise" to set.exercise,
            "applicability" to applicability,
            "summary_text" to set.reps.takeIf { it.isNotEmpty() }?.let { reps ->
                "Повторений: ${reps.size}, средняя скорость %.2f м/с".format(reps.sumOf { it.mcvMps } / reps.size)
            },
            "decision" to decision,
            "stages" to null,
            "sides" to null,
            "trajectory" to null,
            "reps" to set.reps.map { rep ->
                obj(
                    "rep_number" to rep.number,
                    "mean_concentric_velocity_mps" to metric(rep.mcvMps, 3),
                    "rom_m" to metric(rep.romM, 3),
                    "eccentric_duration_s" to metric(rep.eccentricS, 2),
                    "sticking_region" to rep.segments.minBy { it.meanMps }.name,
                    "segment_velocities" to rep.segments.map {
                        obj("segment" to it.name, "availability" to "AVAILABLE", "mean_velocity_mps" to dec(it.meanMps), "min_velocity_mps" to dec(it.minMps))
                    },
                    "segment_tilts" to rep.segments.map {
                        obj("segment" to it.name, "availability" to "UNAVAILABLE", "median_tilt_deg" to null, "lower_side" to null)
                    },
                )
            },
        )
    }

    // ---- History and calendar ----

    private fun exerciseSummaries(workout: Workout): List<JsonObject> =
        setsOf(workout.id).filter { it.exercise in setOf("BENCH_PRESS", "SQUAT", "DEADLIFT") }.groupBy { it.exercise }.map { (exercise, group) ->
            obj(
                "context_id" to workout.contextId,
                "exercise" to exercise,
                "headline" to "Подходов: ${group.size}, повторений: ${group.sumOf { it.reps.size }}",
                "set_count" to group.size,
                "rep_count" to group.sumOf { it.reps.size },
                "tonnage_kg" to StubAnalysis.kg(group.sumOf { it.weightKg.toDouble() * it.reps.size }),
                "sets" to group.mapIndexed { index, set -> set.historyRead(index + 1) },
                "comparison_text" to null,
            )
        }

    private fun shownWorkouts(a: Athlete) = a.workouts.filter { setsOf(it.id).isNotEmpty() }.sortedByDescending { it.startedAt }

    private fun Workout.completedAt(): Instant = finishedAt ?: setsOf(id).maxOf { it.createdAt }

    fun history(a: Athlete, cursor: String?, limit: Int): JsonObject {
        val offset = cursor?.let { it.toIntOrNull() ?: fail(422, "invalid cursor") } ?: 0
        if (limit !in 1..100) fail(422, "invalid limit")
        val all = shownWorkouts(a)
        return obj(
            "contract_version" to PARALLEL_CONTRACT,
            "items" to all.drop(offset).take(limit).map {
                obj(
                    "workout_id" to it.id, "completed_at" to it.completedAt(), "title" to it.name,
                    "status" to "COMPLETED", "exercise_summaries" to exerciseSummaries(it),
                )
            },
            "next_cursor" to (offset + limit).takeIf { it < all.size }?.toString(),
        )
    }

    fun workoutDetail(a: Athlete, workoutId: String): JsonObject {
        val workout = shownWorkouts(a).firstOrNull { it.id == workoutId } ?: fail(404, "WORKOUT_NOT_FOUND")
        return obj(
            "contract_version" to PARALLEL_CONTRACT,
            "workout_id" to workout.id,
            "status" to "COMPLETED",
            "completed_at" to workout.completedAt(),
            "exercises" to exerciseSummaries(workout),
            "bench_analysis_set_ids" to setsOf(workout.id).filter { it.exercise == "BENCH_PRESS" && it.reps.isNotEmpty() }.map { it.id },
        )
    }

    /** The best known 1RM: rep-max personal best, else the calibration line, else the program's. */
    private fun baseline1rm(a: Athlete): BigDecimal? =
        a.estimates.maxOfOrNull { it.displayKg } ?: a.lineE1rm?.let(StubAnalysis::kg) ?: a.programs.lastOrNull()?.e1rmKg

    /** Each day's workouts; intensity is the heaviest set against the best known 1RM (under 70 % low, under 85 % medium). */
    fun calendar(a: Athlete, from: String?, to: String?): JsonObject {
        val start = from?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: fail(422, "invalid date_from")
        val end = to?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: fail(422, "invalid date_to")
        if (end < start || ChronoUnit.DAYS.between(start, end) > 366) fail(422, "invalid date range")
        val baseline = baseline1rm(a)
        val byDate = shownWorkouts(a).sortedBy { it.startedAt }.groupBy { LocalDate.ofInstant(it.startedAt, zone) }
        val days = generateSequence(start) { it.plusDays(1) }.takeWhile { it <= end }.map { date ->
            val items = byDate[date].orEmpty().map { workout ->
                val maxKg = setsOf(workout.id).maxOf { it.weightKg }
                val percent = baseline?.let { maxKg.toDouble() / it.toDouble() * 100 }
                val intensity = percent?.let { if (it < 70) "LOW" else if (it < 85) "MEDIUM" else "HIGH" }
                Triple(
                    obj(
                        "workout_id" to workout.id, "kind" to workout.kind, "name" to workout.name, "date" to date,
                        "intensity" to intensity, "intensity_percent" to dec(percent, 1), "max_weight_kg" to maxKg,
                        "baseline_1rm_kg" to baseline, "assessment_unavailable_reason" to if (baseline == null) "NO_BASELINE_1RM" else null,
                    ),
                    intensity,
                    percent,
                )
            }
            val top = items.filter { it.third != null }.maxByOrNull { it.third!! }
            obj("date" to date, "workouts" to items.map { it.first }, "max_intensity" to top?.second, "max_intensity_percent" to dec(top?.third, 1))
        }.toList()
        return obj("contract_version" to PARALLEL_CONTRACT, "date_from" to start, "date_to" to end, "days" to days)
    }
}
