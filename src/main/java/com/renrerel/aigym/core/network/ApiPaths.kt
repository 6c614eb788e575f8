/*
 * Builds the relative URL paths for the app's REST API. Fixed endpoints are string constants.
 * Paths that embed identifiers come from functions, and each identifier goes through isUuid inside
 * require, so a malformed id throws IllegalArgumentException before any path is returned. Deeper
 * paths reuse their parent builders, so the parent's ids get checked along the way. For example,
 * finishVbtSession validates athleteId through soloAthletePath and sessionId through vbtSession.
 * The object holds no mutable state, so calls can happen in any order.
 */
package com.renrerel.aigym.core.network

import java.util.UUID

internal object ApiPaths {
    const val currentUser = "/api/v1/users/me"
    const val login = "/api/v1/auth/login"
    const val register = "/api/v1/auth/register"

    const val athletes = "/api/v1/athletes"
    const val sets = "/api/v1/sets"
    /**
     * For a canonical id such as 123e4567-e89b-12d3-a456-426614174000, this returns
     * "/api/v1/sets/123e4567-e89b-12d3-a456-426614174000".
     */
    fun set(setId: String): String {
        require(setId.isUuid()) { "setId must be a UUID" }
        return "$sets/$setId"
    }
    const val telemetryLogs = "/api/v1/telemetry/logs"
    const val profile = "/api/v1/users/me/profile"
    const val sensorKits = "/api/v1/sensor-kits"

    const val soloCapabilities = "/api/v1/solo/capabilities"

    /**
     * Writes the solo-athlete prefix inline rather than through soloAthletePath, but produces the
     * same shape and performs the same athleteId check.
     */
    fun soloVbtDashboard(athleteId: String): String {
        require(athleteId.isUuid()) { "athleteId must be a UUID" }
        return "/api/v1/solo/athletes/$athleteId/vbt-dashboard"
    }

    /**
     * Delegates both the prefix and the athleteId check to soloAthletePath. The suffix here
     * contains no ids, so nothing else needs validating.
     */
    fun vbtWeeklyStrength(athleteId: String): String =
        soloAthletePath(athleteId, "vbt-weekly-strength")

    fun activeVbtCalibration(athleteId: String): String =
        soloAthletePath(athleteId, "vbt-calibrations/active")

    fun vbtCalibrations(athleteId: String): String =
        soloAthletePath(athleteId, "vbt-calibrations")

    fun completeVbtCalibration(
        athleteId: String,
        calibrationId: String,
    ): String {
        // athleteId is not checked here because vbtCalibrations checks it through soloAthletePath
        // first.
        require(calibrationId.isUuid()) { "calibrationId must be a UUID" }
        return "${vbtCalibrations(athleteId)}/$calibrationId/complete"
    }

    fun discardVbtCalibrationSet(
        athleteId: String,
        calibrationId: String,
        setId: String,
    ): String {
        // Both ids share one require, so the failure message does not say which of the two was
        // malformed.
        require(calibrationId.isUuid() && setId.isUuid()) {
            "calibrationId and setId must be UUIDs"
        }
        return "${vbtCalibrations(athleteId)}/$calibrationId/sets/$setId/discard"
    }

    fun directCalibrations(athleteId: String): String =
        soloAthletePath(athleteId, "vbt-direct-calibrations")

    /**
     * Builds on directCalibrations, so active, preview, complete and discard-last-set all sit
     * under the same vbt-direct-calibrations base and share its athleteId check.
     */
    fun activeDirectCalibration(athleteId: String): String =
        "${directCalibrations(athleteId)}/active"

    fun previewDirectCalibration(athleteId: String): String =
        "${directCalibrations(athleteId)}/preview"

    fun completeDirectCalibration(
        athleteId: String,
        runId: String,
    ): String {
        // A require without a message block fails with Kotlin's default "Failed requirement."
        // message, which does not name runId.
        require(runId.isUuid())
        return "${directCalibrations(athleteId)}/$runId/complete"
    }

    fun discardDirectCalibrationSet(
        athleteId: String,
        runId: String,
    ): String {
        require(runId.isUuid())
        return "${directCalibrations(athleteId)}/$runId/discard-last-set"
    }

    fun sensorBinding(athleteId: String): String {
        require(athleteId.isUuid()) { "athleteId must be a UUID" }
        return "/api/v1/solo/athletes/$athleteId/sensor-binding"
    }

    /**
     * swap and replace are sub-actions of the sensor binding path, and both inherit its athleteId
     * check.
     */
    fun swapSensorBinding(athleteId: String): String = "${sensorBinding(athleteId)}/swap"

    fun replaceSensorBinding(athleteId: String): String = "${sensorBinding(athleteId)}/replace"

    fun workoutCalendar(athleteId: String): String {
        require(athleteId.isUuid()) { "athleteId must be a UUID" }
        return "/api/v1/solo/athletes/$athleteId/workout-calendar"
    }

    fun equipment(athleteId: String): String {
        require(athleteId.isUuid()) { "athleteId must be a UUID" }
        return "/api/v1/solo/athletes/$athleteId/equipment"
    }

    /**
     * resolve is a sub-action of the equipment path and reuses its athleteId check.
     */
    fun equipmentResolve(athleteId: String): String = "${equipment(athleteId)}/resolve"

    fun vbtProgress(athleteId: String): String {
        require(athleteId.isUuid()) { "athleteId must be a UUID" }
        return "/api/v1/solo/athletes/$athleteId/vbt-progress"
    }

    fun restartGoal(athleteId: String): String {
        require(athleteId.isUuid()) { "athleteId must be a UUID" }
        return "/api/v1/solo/athletes/$athleteId/vbt-programs/restart-goal"
    }

    fun activeVbtProgram(athleteId: String): String =
        soloAthletePath(athleteId, "vbt-programs/active")

    fun vbtPrograms(athleteId: String): String =
        soloAthletePath(athleteId, "vbt-programs")

    fun pauseVbtProgram(athleteId: String): String =
        soloAthletePath(athleteId, "vbt-programs/pause")

    fun resumeVbtProgram(athleteId: String): String =
        soloAthletePath(athleteId, "vbt-programs/resume")

    /**
     * This builds the "vbt-sessions" base used by start, finish, reopen, summary,
     * weight-recommendation, assess, manual-decision and set discard.
     */
    fun vbtSession(
        athleteId: String,
        sessionId: String,
    ): String {
        require(sessionId.isUuid()) { "sessionId must be a UUID" }
        return soloAthletePath(athleteId, "vbt-sessions/$sessionId")
    }

    /**
     * Same shape as vbtSession but under "vbt-sessions-v2", so the two bases produce different
     * paths for the same ids.
     */
    fun currentVbtSession(
        athleteId: String,
        sessionId: String,
    ): String {
        require(sessionId.isUuid()) { "sessionId must be a UUID" }
        return soloAthletePath(athleteId, "vbt-sessions-v2/$sessionId")
    }

    /**
     * Differs from startVbtSession only in the base: this one gives
     * .../vbt-sessions-v2/{sessionId}/start, while startVbtSession gives
     * .../vbt-sessions/{sessionId}/start.
     */
    fun startCurrentVbtSession(
        athleteId: String,
        sessionId: String,
    ): String = "${currentVbtSession(athleteId, sessionId)}/start"

    fun startVbtSession(
        athleteId: String,
        sessionId: String,
    ): String = "${vbtSession(athleteId, sessionId)}/start"

    fun finishVbtSession(
        athleteId: String,
        sessionId: String,
    ): String = "${vbtSession(athleteId, sessionId)}/finish"

    fun reopenVbtSession(
        athleteId: String,
        sessionId: String,
    ): String = "${vbtSession(athleteId, sessionId)}/reopen"

    fun vbtSessionSummary(
        athleteId: String,
        sessionId: String,
    ): String = "${vbtSession(athleteId, sessionId)}/summary"

    fun vbtWeightRecommendation(
        athleteId: String,
        sessionId: String,
    ): String = "${vbtSession(athleteId, sessionId)}/weight-recommendation"

    fun vbtPrescriptionLoadOverride(
        athleteId: String,
        sessionId: String,
        prescriptionId: String,
    ): String {
        // sessionId and athleteId are validated inside currentVbtSession, so only the new segment
        // is checked here. Load overrides are built under the v2 base, while assess and
        // manual-decision are built under the v1 base.
        require(prescriptionId.isUuid()) { "prescriptionId must be a UUID" }
        return "${currentVbtSession(athleteId, sessionId)}/prescriptions/" +
            "$prescriptionId/load-override"
    }

    fun assessVbtPrescription(
        athleteId: String,
        sessionId: String,
        prescriptionId: String,
    ): String {
        // vbtSession checks sessionId again. Because this check runs first, a bad sessionId fails
        // with this message.
        require(sessionId.isUuid()) { "sessionId must be a UUID" }
        require(prescriptionId.isUuid()) { "prescriptionId must be a UUID" }
        return "${vbtSession(athleteId, sessionId)}/prescriptions/$prescriptionId/assess"
    }

    fun manualVbtPrescription(
        athleteId: String,
        sessionId: String,
        prescriptionId: String,
    ): String {
        require(sessionId.isUuid() && prescriptionId.isUuid()) { "sessionId and prescriptionId must be UUIDs" }
        return "${vbtSession(athleteId, sessionId)}/prescriptions/$prescriptionId/manual-decision"
    }

    fun discardVbtSessionSet(
        athleteId: String,
        sessionId: String,
        setId: String,
    ): String {
        // The combined check means a bad setId fails before vbtSession runs, while a bad athleteId
        // only fails later inside soloAthletePath.
        require(sessionId.isUuid() && setId.isUuid()) { "sessionId and setId must be UUIDs" }
        return "${vbtSession(athleteId, sessionId)}/sets/$setId/discard"
    }

    fun advanceVbtProgram(athleteId: String): String =
        soloAthletePath(athleteId, "vbt-programs/advance")

    fun measurementSessions(athleteId: String): String =
        soloAthletePath(athleteId, "measurement-sessions")

    /**
     * Nests one session id under measurementSessions. finishMeasurementSession appends "/finish"
     * to this path and so gets all three checks.
     */
    fun measurementSession(
        athleteId: String,
        sessionId: String,
    ): String {
        require(sessionId.isUuid()) { "sessionId must be a UUID" }
        return "${measurementSessions(athleteId)}/$sessionId"
    }

    fun finishMeasurementSession(
        athleteId: String,
        sessionId: String,
    ): String = "${measurementSession(athleteId, sessionId)}/finish"

    /**
     * Shared prefix builder for solo-athlete paths. Only athleteId is validated. The suffix is
     * inserted verbatim and may contain slashes or ids that callers must check themselves, as
     * vbtSession and quickSetAnalysis do before calling it.
     */
    private fun soloAthletePath(
        athleteId: String,
        suffix: String,
    ): String {
        require(athleteId.isUuid()) { "athleteId must be a UUID" }
        return "/api/v1/solo/athletes/$athleteId/$suffix"
    }

    fun repMaxAttempts(athleteId: String): String {
        require(athleteId.isUuid()) { "athleteId must be a UUID" }
        return "/api/v1/solo/athletes/$athleteId/vbt-rep-max-attempts"
    }

    fun repMaxAttempt(
        athleteId: String,
        attemptId: String,
    ): String {
        // athleteId is checked here and again in repMaxAttempts. The result is the same either
        // way; only this message is reached first.
        require(athleteId.isUuid()) { "athleteId must be a UUID" }
        require(attemptId.isUuid()) { "attemptId must be a UUID" }
        return "${repMaxAttempts(athleteId)}/$attemptId"
    }

    /**
     * Confirm and discard both append to repMaxAttempt, so each validates both ids before adding
     * its action segment.
     */
    fun confirmRepMaxAttempt(
        athleteId: String,
        attemptId: String,
    ): String = "${repMaxAttempt(athleteId, attemptId)}/confirm"

    fun discardRepMaxAttempt(
        athleteId: String,
        attemptId: String,
    ): String = "${repMaxAttempt(athleteId, attemptId)}/discard"

    fun history(athleteId: String): String {
        // Like the other message-less requires, this fails with the default message.
        require(athleteId.isUuid())
        return "/api/v1/solo/athletes/$athleteId/history"
    }

    fun historyDetail(
        athleteId: String,
        workoutId: String,
    ): String {
        require(athleteId.isUuid())
        require(workoutId.isUuid())
        // The workout id becomes the last path segment under history.
        return "/api/v1/solo/athletes/$athleteId/history/$workoutId"
    }

    fun benchAnalysis(
        athleteId: String,
        setId: String,
    ): String {
        require(athleteId.isUuid())
        require(setId.isUuid())
        // Builds its prefix inline, so it does not depend on soloAthletePath.
        return "/api/v1/solo/athletes/$athleteId/sets/$setId/bench-analysis"
    }

    fun quickSetAnalysis(
        athleteId: String,
        setId: String,
    ): String {
        require(athleteId.isUuid() && setId.isUuid()) { "athleteId and setId must be UUIDs" }
        // setId is checked here because soloAthletePath does not validate the suffix it receives.
        return soloAthletePath(athleteId, "sets/$setId/quick-analysis")
    }

    // Accepts only the canonical form: UUID.fromString also parses shortened
    // variants, so the parsed value must round-trip to the same text.
    private fun String.isUuid(): Boolean =
        runCatching {
            // runCatching turns the parse exception for text such as an empty string into false. A
            // shortened form like "1-2-3-4-5" parses, but it prints back as
            // "00000001-0002-0003-0004-000000000005", so the comparison rejects it. Because the
            // comparison ignores case, an uppercase canonical id is accepted and kept in its
            // original case in the path.
            UUID.fromString(this).toString().equals(this, ignoreCase = true)
        }.getOrDefault(false)
}
