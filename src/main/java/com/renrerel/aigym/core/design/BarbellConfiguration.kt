/*
 * Works out which plates to load on each side of a bar for a target weight. effective picks the
 * profile's bar and plates or falls back to Default, and compositionText turns a plate list into
 * display text.
 */
package com.renrerel.aigym.core.design

import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead
import java.math.BigDecimal

/**
 * Гриф и доступные номиналы блинов. Состав берётся из `EquipmentProfileRead`, по умолчанию —
 * гриф 20 кг + блины 1,25 / 2,5 / 5 / 10 / 20 кг. Если вес не собирается из доступных блинов
 * без остатка, `platesPerSide` возвращает `null`.
 */
data class BarbellConfiguration(
    val barWeightKg: BigDecimal,
    val availablePlatesKg: Set<BigDecimal>,
) {
    /**
     * Halves the weight above the bar, then uses each plate, largest first, as many times as it
     * fits, with 0.0001 slack for double rounding. For example, 60 kg gives one 20 kg plate per
     * side.
     */
    fun platesPerSide(prescribedKg: BigDecimal): List<BigDecimal>? {
        var remaining = (prescribedKg.toDouble() - barWeightKg.toDouble()) / 2.0
        // A target below the bar gives null, while exactly the bar weight gives an empty list.
        if (remaining < -0.0001) return null
        val result = mutableListOf<BigDecimal>()
        for (plate in availablePlatesKg.sortedDescending()) {
            val value = plate.toDouble()
            if (value <= 0.0) continue
            while (remaining + 0.0001 >= value) {
                result += plate
                remaining -= value
            }
        }
        // Any leftover means the plates cannot make the weight: 21 kg leaves 0.5 kg per side,
        // which is less than the smallest 1.25 kg plate, so the result is null.
        return result.takeIf { kotlin.math.abs(remaining) < 1e-3 }
    }

    companion object {
        val Default = BarbellConfiguration(
            barWeightKg = BigDecimal("20"),
            availablePlatesKg = listOf("1.25", "2.5", "5", "10", "20").map(::BigDecimal).toSet(),
        )

        fun effective(profile: EquipmentProfileRead?): BarbellConfiguration {
            val plateSet = profile?.plates?.map { it.denominationKg }?.toSet().orEmpty()
            // A missing profile, or one with no plates, yields Default whatever its bar mass.
            return if (profile == null || plateSet.isEmpty()) Default else BarbellConfiguration(
                profile.barMassKg,
                plateSet,
            )
        }

        fun compositionText(plates: List<BigDecimal>): String {
            if (plates.isEmpty()) return "Только гриф"
            val parts = plates.joinToString(" + ") { it.ruText() }
            // A single plate shows only its weight, while several plates add a total, e.g. "2,5 +
            // 1,25 = 3,75 кг".
            val suffix = if (plates.size == 1) " кг" else " = ${plates.fold(BigDecimal.ZERO, BigDecimal::add).ruText()} кг"
            return "$parts$suffix"
        }

        private fun BigDecimal.ruText(): String =
            stripTrailingZeros().toPlainString().replace('.', ',')
    }
}
