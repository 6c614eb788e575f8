/*
 * Exercises ProgramWeightStore for one session prescription: loading a recommendation or falling
 * back to manual entry, selecting or drafting a weight, and confirming it as a load override. A
 * transport failure on confirm keeps the same request for retry. A conflict requires
 * reloadAuthoritative, after which a new key is issued. Equipment always reads as absent, and the
 * demo boundary throws if reached.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.settings.equipment.EquipmentBoundary
import com.renrerel.aigym.feature.settings.equipment.EquipmentLoadResult
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfilePut
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead
import java.math.BigDecimal
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProgramWeightStoreTest {
    private val boundary = FakeProgramBoundary()
    /**
     * load always reports no equipment profile; save is never reached in these tests and fails if
     * called.
     */
    private val equipment = object : EquipmentBoundary {
        override suspend fun load(athleteId: String, expectedSessionGeneration: Long) = EquipmentLoadResult.Absent
        override suspend fun save(athleteId: String, payload: EquipmentProfilePut, expectedSessionGeneration: Long): EquipmentProfileRead =
            error("not used")
    }
    /**
     * Targets SESSION and the first prescription, whose planned load is 80 kg.
     */
    private val target = ProgramWeightTarget(SESSION, PRESCRIPTIONS[0])
    private val store = ProgramWeightStore({ boundary }, { error("demo boundary") }, { equipment }, Keys()::next)
        .apply { configure(SCOPE, target) }

    /**
     * Accepts both Ready and Applied, so a model can be read before and after confirming.
     */
    private fun model() = when (val state = store.state.value) {
        is ProgramWeightState.Ready -> state.model
        is ProgramWeightState.Applied -> state.model
        else -> throw AssertionError("unexpected $state")
    }

    /**
     * The second field is (kg − 20) / 2, e.g. 80 gives 30 and 82.5 gives 31.25.
     */
    private fun option(kg: String, code: String, recommended: Boolean) =
        SoloWeightOptionRead(BigDecimal(kg), BigDecimal(kg).subtract(BigDecimal("20")).divide(BigDecimal(2)), emptyList(), code, "Причина", recommended)

    @Test
    fun theRecommendedOptionIsPreselectedAndTheChosenOneApplied() = runTest {
        // READY with two options, where the stronger 82.5 kg one is recommended.
        boundary.recommendation = {
            SoloWeightRecommendationRead(
                "solo-weight-recommendation-v1", SESSION, "READY", null, BigDecimal("110"), null,
                listOf(option("80", "PLANNED", false), option("82.5", "STRONGER", true)),
            )
        }
        assertTrue(store.load(SCOPE, target))
        assertEquals(ProgramWeightMode.RECOMMENDATION, model().mode)
        // The recommended option is preselected instead of the planned one.
        assertEquals(BigDecimal("82.5"), model().selectedKg)

        // 90 kg is not among the options, so it is refused.
        assertFalse(store.selectOption(SCOPE, target, BigDecimal("90")))
        // "80.0" matches the 80 option by value and is sent with its own scale.
        assertTrue(store.selectOption(SCOPE, target, BigDecimal("80.0")))
        assertTrue(store.confirmOverride(SCOPE, target))
        // The override carries revision 3 from the default execution and the first key.
        assertEquals(SoloVbtPrescriptionLoadOverrideCreate(BigDecimal("80.0"), 3, key(1)), boundary.overrides.single())
        assertEquals(listOf("override ${PRESCRIPTIONS[0]}"), boundary.calls.filter { it.startsWith("override") })
        // The Applied state keeps the reply's execution, with revision 4.
        assertEquals(4, (store.state.value as ProgramWeightState.Applied).execution.revision)
    }

    @Test
    fun withoutARecommendationTheManualWeightIsBoundedAndApplied() = runTest {
        // The default recommendation reply throws, yet the load succeeds in manual-only mode with
        // the planned 80 kg selected.
        assertTrue(store.load(SCOPE, target))
        assertEquals(ProgramWeightRecommendationMode.MANUAL_ONLY, model().recommendationMode)
        assertEquals(ProgramWeightMode.MANUAL, model().mode)
        assertEquals(BigDecimal("80"), model().selectedKg)

        // 300.5 kg falls outside the allowed draft range and is refused, while 85 kg is accepted.
        assertFalse(store.updateManualDraft(SCOPE, target, BigDecimal("300.5")))
        assertTrue(store.updateManualDraft(SCOPE, target, BigDecimal("85")))
        assertTrue(store.confirmOverride(SCOPE, target))
        assertEquals(BigDecimal("85"), boundary.overrides.single().actualLoadKg)
        // The prescription shown afterwards comes from the override reply.
        assertEquals(BigDecimal("85"), model().prescription.assignedLoadKg)
    }

    @Test
    fun aTransportFailureResendsTheSameOverride() = runTest {
        store.load(SCOPE, target)
        boundary.overrideReply = { throw transportFailure() }
        assertFalse(store.confirmOverride(SCOPE, target))
        // A transport failure leaves a retryable Failed state.
        assertFalse((store.state.value as ProgramWeightState.Failed).refreshRequired)

        boundary.overrideReply = FakeProgramBoundary().overrideReply
        assertTrue(store.retry(SCOPE, target))
        // The retry sends a request equal to the failed one, key included.
        assertEquals(boundary.overrides[0], boundary.overrides[1])
        assertTrue(store.state.value is ProgramWeightState.Applied)
    }

    @Test
    fun aRejectedOverrideRecoversThroughAReload() = runTest {
        store.load(SCOPE, target)
        boundary.overrideReply = { throw conflict() }
        assertFalse(store.confirmOverride(SCOPE, target))
        // The conflict marks the failure as needing a refresh, so a plain retry is refused.
        assertTrue((store.state.value as ProgramWeightState.Failed).refreshRequired)
        assertFalse(store.retry(SCOPE, target))

        boundary.overrideReply = FakeProgramBoundary().overrideReply
        assertTrue(store.reloadAuthoritative(SCOPE, target))
        assertTrue(store.confirmOverride(SCOPE, target))
        // The confirm after the reload carries key(2), a new key instead of the rejected one.
        assertEquals(key(2), boundary.overrides.last().idempotencyKey)
        assertTrue(store.state.value is ProgramWeightState.Applied)
    }
}
