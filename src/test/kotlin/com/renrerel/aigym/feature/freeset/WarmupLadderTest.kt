/*
 * Checks the warm-up rungs WarmupLadder proposes for a 122.5 kg working weight on a 20 kg bar. It
 * also checks how loads confirmed by the equipment resolver replace those rungs or cancel the
 * ladder.
 */
package com.renrerel.aigym.feature.freeset

import com.renrerel.aigym.feature.settings.equipment.EquipmentPlate
import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WarmupLadderTest {
    /**
     * A 20 kg bar with seven plate sizes from 25 kg down to 1.25 kg, two of each.
     */
    private val profile = EquipmentProfileRead(
        BigDecimal("20"),
        listOf("25", "20", "15", "10", "5", "2.5", "1.25").map { EquipmentPlate(BigDecimal(it), 2) },
        1,
    )
    private val working = BigDecimal("122.5")

    @Test
    fun theLadderClimbsFromTheBarWithTheFewestPlates() {
        val rungs = WarmupLadder.propose(working, profile)
        // Worked example: 20 is the bare bar, 50 is the bar plus one 15 kg plate per side, and 70
        // is the bar plus one 25 kg plate per side.
        assertEquals(listOf("20.00", "50.00", "70.00"), rungs.map { it.loadKg.toPlainString() })
        assertEquals(listOf(0, 1, 1), rungs.map { it.plateCount })
        // Less than 20 kg above the bar leaves nothing to warm up with.
        assertTrue(WarmupLadder.propose(BigDecimal("39.5"), profile).isEmpty())
    }

    @Test
    fun resolvedLoadsReplaceTheRungsUnlessTheyReachTheWorkingWeight() {
        val local = WarmupLadder.propose(working, profile)
        // A null entry keeps the local rung; the other entries take the resolved total and plate
        // count.
        val confirmed = WarmupLadder.confirmed(local, listOf(null, load("47.5", "12.5" to 1), load("60", "10" to 2)), working)
        assertEquals(listOf("20.00", "47.50", "60.00"), confirmed.map { it.loadKg.toPlainString() })
        assertEquals(listOf(0, 1, 2), confirmed.map { it.plateCount })
        // A resolved load equal to the working weight leaves no ladder at all.
        assertTrue(WarmupLadder.confirmed(local, listOf(null, load("47.5", "12.5" to 1), load("122.5", "25" to 2)), working).isEmpty())
    }

    private fun load(total: String, vararg plates: Pair<String, Int>): EquipmentResolveRead {
        // The per-side load is half of what exceeds the 20 kg bar, for example (60 − 20) / 2 = 20,
        // which is two 10 kg plates.
        val read = ConstructibleLoadRead(
            BigDecimal(total),
            (BigDecimal(total) - BigDecimal("20")).divide(BigDecimal(2)),
            plates.map { (kg, pairs) -> PlateLayoutItem(BigDecimal(kg), pairs) },
        )
        return EquipmentResolveRead(total, read, null, null)
    }
}
