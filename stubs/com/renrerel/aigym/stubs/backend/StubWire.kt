// Stand-in for the backend's wire format: the JSON shapes StubBackend answers with, built from its
// records. Decimals go out as JSON strings (plain notation), as the app's decimal serializers read them.
package com.renrerel.aigym.stubs.backend

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Builds the JSON bodies this stub backend answers with, from its in-memory records, as
 * kotlinx.serialization objects. Each record's read-style extension passes key–value pairs to obj,
 * and obj runs every value through json. json writes BigDecimal in plain notation as a string,
 * Instant and LocalDate as their toString text, and lists recursively; any other type throws. dec
 * rounds a Double half-up to a fixed number of places, and null stays null. Several fields are
 * fixed here rather than taken from the records: the 16-session total, 3 work sets, 240-second
 * rest, e1RM bounds of ±5%, and null default sensor ids.
 */
const val PARALLEL_CONTRACT = "solo-mvp-parallel-v1"
const val PROGRAM_CONTRACT = "solo-vbt-program-v2-calibrated-prerequisite"
const val PROGRAM_POLICY = "solo-vbt-bench/v2-calibrated-prerequisite"
const val EXECUTION_CONTRACT = "solo-vbt-execution-v1"
const val CALIBRATION_CONTRACT = "solo-vbt-calibration-v1"
const val CALIBRATION_POLICY = "solo-vbt-calibration/v2"
const val DIRECT_CONTRACT = "solo-vbt-direct-calibration-v1"
const val DIRECT_POLICY = "solo-vbt-direct-calibration/v1"
const val STRENGTH_CONTRACT = "solo-vbt-strength-progress-v1"
const val DASHBOARD_CONTRACT = "solo-vbt-dashboard-v1"
const val READINESS_POLICY = "solo-vbt-schedule-readiness/v1"
const val MODEL_VERSION = "stub-load-velocity-line-v1"
val GOALS = listOf("STRENGTH", "HYPERTROPHY", "STRENGTH_ENDURANCE")

fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is BigDecimal -> JsonPrimitive(value.toPlainString())
    is Number -> JsonPrimitive(value)
    is Instant, is LocalDate -> JsonPrimitive(value.toString())
    is Iterable<*> -> JsonArray(value.map(::json))
    else -> error("no JSON for ${value::class}")
}

fun obj(vararg fields: Pair<String, Any?>): JsonObject = JsonObject(fields.associate { (key, value) -> key to json(value) })

/** Velocities and percentages as decimals with [places] digits. */
fun dec(value: Double?, places: Int = 3): BigDecimal? =
    value?.let { BigDecimal.valueOf(it).setScale(places, RoundingMode.HALF_UP) }

fun User.read(): JsonObject = JsonObject(
    linkedMapOf<String, JsonElement>("id" to json(id), "email" to json(email)) +
        listOf("training_goal", "gender", "grip_width", "grip_width_ratio", "weight_kg", "is_profile_completed", "full_name", "avatar_url")
            .associateWith { profile.getValue(it) } +
        mapOf("default_left_sensor_id" to JsonNull, "default_right_sensor_id" to JsonNull),
)

fun Equipment.read() = obj(
    "bar_mass_kg" to barMassKg,
    "plates" to plates.map { (denomination, pairs) -> obj("denomination_kg" to denomination, "pair_count" to pairs) },
    "revision" to revision,
    "sensor_spacing_m" to sensorSpacingM,
)

fun Layout.read(vararg extra: Pair<String, Any?>) = obj(
    "total_load_kg" to totalKg,
    "per_side_load_kg" to perSideKg,
    "plates_per_side" to plates.map { (denomination, count) -> obj("denomination_kg" to denomination, "pair_count" to count) },
    *extra,
)

fun Kit.read() = obj(
    "id" to id, "owner_user_id" to ownerId, "code" to code, "label" to label,
    "left_sensor_serial" to left, "right_sensor_serial" to right, "status" to status,
    "created_at" to createdAt, "updated_at" to updatedAt,
)

fun Binding.read() = obj(
    "sensor_kit_id" to kitId, "left_sensor_serial" to left, "right_sensor_serial" to right,
    "revision" to revision, "verified_at" to verifiedAt,
)

private fun CalResult.read() = obj(
    "model_version" to MODEL_VERSION,
    "state" to "AVAILABLE",
    "source_set_ids" to sourceSetIds,
    "e1rm_kg" to e1rmKg,
    "e1rm_lower_kg" to StubAnalysis.kg(e1rmKg.toDouble() * 0.95),
    "e1rm_upper_kg" to StubAnalysis.kg(e1rmKg.toDouble() * 1.05),
)

fun DirectRun.read(persisted: Boolean) = obj(
    "contract_version" to DIRECT_CONTRACT,
    "id" to id.takeIf { persisted },
    "goal" to goal,
    "state" to state,
    "revision" to revision,
    "policy_version" to DIRECT_POLICY,
    "starting_load_kg" to startingKg,
    "load_increment_kg" to incrementKg,
    "steps" to steps.map {
        obj(
            "ordinal" to it.ordinal, "load_kg" to it.loadKg,
            "target_reps_min" to it.repsMin, "target_reps_max" to it.repsMax, "target_reps_default" to it.repsDefault,
            "state" to it.state, "set_id" to it.setId, "eligible_mcv_mps" to dec(it.mcvMps), "rejection_code" to it.rejection,
        )
    },
    "result" to result?.read(),
)

fun LegacyCalibration.read() = obj(
    "contract_version" to CALIBRATION_CONTRACT,
    "assignment_id" to assignmentId,
    "program_id" to null,
    "training_session_id" to trainingSessionId,
    "goal" to goal,
    "policy_version" to CALIBRATION_POLICY,
    "steps" to steps.map { step ->
        obj(
            "ordinal" to step.ordinal, "prescription_id" to step.prescriptionId, "set_ordinal" to step.ordinal,
            "load_percentage" to step.loadPercentage, "load_kg" to step.loadKg,
            "target_reps_min" to step.repsMin, "target_reps_max" to step.repsMax, "target_reps_default" to step.repsDefault,
            "state" to step.state,
            "algorithm_version" to MODEL_VERSION.takeIf { step.setId != null },
            "analysis_schema_version" to "raw-tsv-v1".takeIf { step.setId != null },
            "eligible_mcv_mps" to dec(step.mcvMps), "rejection_code" to step.rejection, "set_id" to step.setId,
        )
    },
    "id" to id,
    "result" to result?.read(),
    "revision" to revision,
    "state" to state,
)

fun ProgramSession.read() = obj(
    "id" to id, "ordinal" to ordinal, "total" to 16, "day_offset" to dayOffset, "work_set_count" to 3,
    "load_percentage" to loadPercentage, "rest_seconds" to 240, "velocity_loss_cap_pct" to capPct,
)

fun Program.read(vararg extra: Pair<String, Any?>) = obj(
    "contract_version" to PROGRAM_CONTRACT,
    "assignment_id" to assignmentId,
    "program_id" to programId,
    "program_code" to "SOLO-BENCH-$goal-16",
    "policy_version" to PROGRAM_POLICY,
    "goal" to goal,
    "state" to state,
    "revision" to revision,
    "session" to currentSession.read(),
    *extra,
)

fun Program.controlRead() = obj(
    "contract_version" to PROGRAM_CONTRACT, "assignment_id" to assignmentId, "state" to state, "revision" to revision,
)

fun Assessment.read(session: ProgramSession) = obj(
    "contract_version" to EXECUTION_CONTRACT,
    "training_session_id" to session.id,
    "prescription_id" to prescriptionId,
    "source_set_id" to setId,
    "ordinal" to ordinal,
    "revision" to revision,
    "rest_seconds" to 240,
    "velocity_loss_cap_pct" to session.capPct,
    "state" to state,
    "decision" to decision,
    "stop_current_set" to stop,
    "velocity_loss_pct" to dec(lossPct, 1),
    "next_load_kg" to nextKg,
    "first_eligible_mcv_mps" to dec(firstMcv),
    "best_eligible_mcv_mps" to dec(bestMcv),
    "adjustment_pct" to dec(adjustmentPct, 1),
)

fun Attempt.read(vararg extra: Pair<String, Any?>) = obj(
    "id" to id,
    "status" to status,
    "revision" to revision,
    "load_kg" to loadKg,
    "source_set_id" to setId,
    "detected_reps" to detectedReps,
    "confirmed_reps" to confirmedReps,
    "upload_binding" to obj("vbt_rep_max_attempt_id" to id, "weight_kg" to loadKg),
    *extra,
)

fun Estimate.read() = obj(
    "id" to id, "source_set_id" to setId, "completed_reps" to reps, "actual_load_kg" to loadKg,
    "estimate_raw_kg" to rawKg, "estimate_display_kg" to displayKg, "confidence" to confidence,
    "formula_version" to "epley-v1", "declared_near_failure" to true, "created_at" to createdAt,
)

fun UploadedSet.measurementRead() = obj(
    "set_id" to id,
    "exercise_type" to exercise,
    "weight_kg" to weightKg.toDouble(),
    "created_at" to createdAt,
    "rep_count" to reps.size,
    "mean_velocity_mps" to reps.takeIf { it.isNotEmpty() }?.let { r -> r.sumOf { it.mcvMps } / r.size },
    "velocity_loss_pct" to StubAnalysis.velocityLossPct(reps),
    "rep_velocities_mps" to reps.map { it.mcvMps },
)

fun UploadedSet.acceptedRead() = obj(
    "set_id" to id,
    "weight" to weightKg.toDouble(),
    "reps" to reps.map { obj("rep_number" to it.number, "is_completed" to true, "max_v" to it.peakMps) },
)

fun UploadedSet.historyRead(ordinal: Int): JsonObject {
    val loss = StubAnalysis.velocityLossPct(reps)
    val status = when {
        reps.isEmpty() -> "BAD"
        loss == null || loss < 20 -> "GOOD"
        loss < 35 -> "ACCEPTABLE"
        else -> "BAD"
    }
    return obj(
        "set_id" to id,
        "ordinal" to ordinal,
        "assigned_load_kg" to weightKg,
        "completed_reps" to reps.size,
        "status" to status,
        "headline" to "${reps.size} × ${weightKg.toPlainString()} кг",
        "rep_velocities_mps" to reps.map { dec(it.mcvMps) },
        "best_velocity_mps" to dec(bestMcv),
        "velocity_loss_pct" to dec(loss, 1),
    )
}

fun Measurement.read(athlete: Athlete, sets: List<UploadedSet>) = obj(
    "id" to id,
    "workout_id" to workoutId,
    "athlete_id" to athlete.id,
    "client_session_id" to clientSessionId,
    "name" to name,
    "status" to if (finishedAt == null) "ACTIVE" else "COMPLETED",
    "started_at" to startedAt,
    "finished_at" to finishedAt,
    "set_count" to sets.size,
    "total_reps" to sets.sumOf { it.reps.size },
    "total_tonnage_kg" to sets.sumOf { it.weightKg.toDouble() * it.reps.size },
    "sets" to sets.map { it.measurementRead() },
)

fun capabilities() = obj(
    "contract_version" to PARALLEL_CONTRACT,
    "exercises" to listOf(
        obj(
            "applicable_result_sections" to listOf("SPEED", "STAGES", "SIDES", "TRAJECTORY"),
            "bench_detail" to "FULL",
            "exercise" to "BENCH_PRESS",
            "first_check_supported" to true,
            "live_evaluation_supported" to true,
            "rule_version" to "stub-bench-v1",
            "solo_allowed" to true,
            "supported_goals" to GOALS,
            "variant" to "BARBELL",
        ),
    ),
    "vbt" to obj(
        "capability_version" to "solo-vbt-release-v1",
        "state" to "AVAILABLE",
        "exercise" to "BENCH_PRESS",
        "unavailable_reason" to null,
        "supported_goals" to GOALS,
        "goal_policy_version" to PROGRAM_POLICY,
        "calibration_contract_version" to CALIBRATION_CONTRACT,
        "calibration_policy_version" to CALIBRATION_POLICY,
        "program_contract_version" to PROGRAM_CONTRACT,
        "program_policy_version" to PROGRAM_POLICY,
        "execution_contract_version" to EXECUTION_CONTRACT,
        "execution_policy_version" to "solo-vbt-execution/v1",
        "strength_progress_contract_version" to STRENGTH_CONTRACT,
        "dashboard_contract_version" to DASHBOARD_CONTRACT,
        "dashboard_policy_version" to READINESS_POLICY,
        "calibration_required" to true,
        "legacy_solo_isolated" to true,
        "measurement_limitation" to "PILOT_EXPERIMENTAL_MCV_NO_REFERENCE_VALIDATION_OR_GENERALIZED_BIOMECHANICS_CLAIMS",
    ),
)
