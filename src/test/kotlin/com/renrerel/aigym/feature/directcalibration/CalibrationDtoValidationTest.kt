/*
 * Checks the validation the calibration DTOs run. A DirectCalibrationRead must pass requireValid,
 * and pass requirePersisted with an id and requirePreview only without one. Each copy broken in a
 * single field must fail with IllegalArgumentException. Direct and legacy request constructors
 * must throw on construction for loads out of range or with more than two decimals, for non-UUID
 * keys and for revision 0.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationRevisionCreate
import com.renrerel.aigym.feature.legacycalibration.LegacyCalibrationStartCreate
import java.math.BigDecimal
import org.junit.Assert.assertThrows
import org.junit.Test

class CalibrationDtoValidationTest {
    /**
     * Canonical UUID used as the request key; broken cases swap in a plain word or the short form
     * 1-2-3-4-5.
     */
    private val key = "56000000-0000-0000-0000-000000000001"

    @Test
    fun aDirectCalibrationReadMustKeepItsContract() {
        val valid = read()
        valid.requirePersisted()
        valid.copy(id = null).requirePreview()
        // A result listing six source set ids is accepted; the broken list shows five is rejected.
        valid.copy(result = result(sets = 6)).requireValid()
        // Each copy breaks one rule: another contract version, state ACTIVE, an id one digit
        // short, a starting load of 1000.01, a missing step, reversed steps, a changed default
        // target of reps, five result sets, or a zero e1rm.
        val broken = listOf(
            valid.copy(contractVersion = "solo-vbt-direct-calibration-v2"),
            valid.copy(state = "ACTIVE"),
            valid.copy(id = "36000000-0000-0000-0000-00000000001"),
            valid.copy(startingLoadKg = BigDecimal("1000.01")),
            valid.copy(steps = valid.steps.dropLast(1)),
            valid.copy(steps = valid.steps.reversed()),
            valid.copy(steps = valid.steps.map { it.copy(targetRepsDefault = 6) }),
            valid.copy(result = result(sets = 5)),
            valid.copy(result = result(sets = 6).copy(e1rmKg = BigDecimal.ZERO)),
        )
        for (read in broken) assertThrows(IllegalArgumentException::class.java) { read.requireValid() }
        // A read with an id fails requirePreview, and the same read without an id fails
        // requirePersisted.
        assertThrows(IllegalArgumentException::class.java) { valid.requirePreview() }
        assertThrows(IllegalArgumentException::class.java) { valid.copy(id = null).requirePersisted() }
    }

    @Test
    fun requestsRejectLoadsOutOfRangeOrFinerThanTwoDecimalsAndForeignKeys() {
        // Boundary values pass: a load of 1000.00 or 1000 is accepted, and two decimals, as in
        // 2.50 and 1.25, are allowed.
        DirectCalibrationPreviewCreate(BigDecimal("1000.00"), BigDecimal("2.50"))
        LegacyCalibrationStartCreate(BigDecimal("1000"), BigDecimal("1.25"), key)
        // Rejected: a zero starting load, an increment of 100.5, three decimals as in 20.005 and
        // 2.505, a load of 1000.5, a non-UUID or short-form key, and revision 0 in both revision
        // requests.
        val broken = listOf(
            { DirectCalibrationPreviewCreate(BigDecimal.ZERO, BigDecimal("5")) },
            { DirectCalibrationPreviewCreate(BigDecimal("20"), BigDecimal("100.5")) },
            { DirectCalibrationStartCreate(BigDecimal("20.005"), BigDecimal("5"), key) },
            { DirectCalibrationStartCreate(BigDecimal("20"), BigDecimal("5"), "not-a-key") },
            { DirectCalibrationRevisionCreate(0, key) },
            { LegacyCalibrationStartCreate(BigDecimal("1000.5"), BigDecimal("2.5"), key) },
            { LegacyCalibrationStartCreate(BigDecimal("80"), BigDecimal("2.505"), key) },
            { LegacyCalibrationStartCreate(BigDecimal("80"), BigDecimal("2.5"), "1-2-3-4-5") },
            { LegacyCalibrationRevisionCreate(0, key) },
        )
        for (create in broken) assertThrows(IllegalArgumentException::class.java) { create() }
    }

    /**
     * Puts the set number zero-padded into the last UUID group, so set 3 ends in 000000000003.
     */
    private fun result(sets: Int) = DirectCalibrationResultRead(
        e1rmKg = BigDecimal("100"),
        modelVersion = "direct-e1rm-v1",
        sourceSetIds = (1..sets).map { "46000000-0000-0000-0000-%012d".format(it) },
        state = "AVAILABLE",
    )

    private fun read() = DirectCalibrationRead(
        contractVersion = "solo-vbt-direct-calibration-v1",
        id = "36000000-0000-0000-0000-000000000001",
        goal = "HYPERTROPHY",
        state = "PENDING",
        revision = 1,
        policyVersion = "solo-vbt-direct-calibration/v1",
        startingLoadKg = BigDecimal("20"),
        loadIncrementKg = BigDecimal("5"),
        steps = (1..6).map {
            // Step n gets n first and a load of 15 + 5n kg, so loads run 20, 25 up to 45 kg: they
            // start at startingLoadKg and rise by loadIncrementKg. The other values are the same
            // for every step.
            DirectCalibrationStepRead(it, BigDecimal(15 + 5 * it), 3, 5, 4, "PENDING")
        },
    )
}
