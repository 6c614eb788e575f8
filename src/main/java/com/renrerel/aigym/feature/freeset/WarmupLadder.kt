package com.renrerel.aigym.feature.freeset

import com.renrerel.aigym.feature.settings.equipment.EquipmentProfileRead
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

/**
 * Разминочная лестница к рабочему весу: пустой гриф и два подхода, собираемые из блинов
 * профиля инвентаря. Все веса внутри считаются в сотых долях килограмма.
 */
object WarmupLadder {

    /**
     * Предлагает гриф и два разминочных подхода к [assignedLoadKg].
     *
     * Пустой список, если гриф не задан, рабочий вес превышает гриф меньше чем на 20 кг,
     * нет пригодных блинов или подходящий вес не собрать.
     *
     * Цели подходов — треть и две трети пути от грифа до рабочего веса. Из собираемых весов
     * выше предыдущей ступени и ниже рабочего берётся вес с наименьшим числом блинов на
     * сторону, затем ближайший к цели, затем более тяжёлый.
     */
    fun propose(assignedLoadKg: BigDecimal, equipment: EquipmentProfileRead): List<WarmupRung> {
        val lift = hundredths(assignedLoadKg)
        val bar = hundredths(equipment.barMassKg)
        // 2000 hundredths is 20 kg.
        if (bar <= 0 || lift - bar < 2000) return emptyList()
        val denoms = equipment.plates.filter { it.pairCount > 0 }.map { hundredths(it.denominationKg) }
            .filter { it > 0 }.distinct()
        if (denoms.isEmpty()) return emptyList()
        val perSide = (lift - bar) / 2
        val minCounts = minPlateCounts(perSide, denoms)

        fun pairFor(totalKg: Int): Pair<Int, Int>? {
            // Candidates are bar plus an even step, so the division is exact. The candidate stays
            // below lift, so the index stays within perSide.
            val pairs = minCounts[(totalKg - bar) / 2]
            if (pairs >= IMPOSSIBLE_COUNT) return null
            return totalKg to pairs
        }

        var above = bar
        // Targets are thirds of the way from bar to lift, scaled by 3 to stay in integers: bar
        // 2000 and lift 10000 give 14000 and 22000, compared with 3 × total (about 4667 and 7333).
        val drafts = listOf(lift + 2 * bar, 2 * lift + bar).map { target ->
            val pick = (1..perSide).asSequence()
                .map { bar + it * 2 }
                .filter { it > above && it < lift }
                .mapNotNull { pairFor(it) }
                .sortedWith(compareBy<Pair<Int, Int>> { it.second }.thenBy { abs(3 * it.first - target) }.thenByDescending { it.first })
                .firstOrNull() ?: return emptyList()
            // The second rung must be heavier than the first pick.
            above = pick.first
            pick
        }

        return listOf(WarmupRung(100, decimal(bar), "Только гриф", 0)) +
            drafts.mapIndexed { index, (total, pairs) ->
                WarmupRung(101 + index, decimal(total), if (index == 0) "Разминка" else "Подводящий подход", pairs)
            }
    }

    /**
     * Сверяет локальную лестницу из трёх ступеней с весами, найденными на стороне инвентаря.
     *
     * Ступень грифа должна остаться без ответа; остальные берут точный или ближайший меньший
     * собираемый вес. Пустой список, если ответ не сходится с лестницей или веса перестают
     * строго расти до рабочего.
     */
    fun confirmed(
        local: List<WarmupRung>,
        resolved: List<EquipmentResolveRead?>,
        assignedLoadKg: BigDecimal,
    ): List<WarmupRung> {
        if (local.size != 3 || local.size != resolved.size) return emptyList()
        val assigned = hundredths(assignedLoadKg)
        val confirmed = mutableListOf<WarmupRung>()
        local.forEachIndexed { index, rung ->
            val read = resolved[index]
            if (index == 0) {
                if (read != null) return emptyList() // ступень грифа не подменяется
                confirmed += rung
                return@forEachIndexed
            }
            // An exact match wins over the nearest lower one.
            val exact = read?.exact ?: read?.nearestLower ?: return emptyList()
            val load = hundredths(exact.totalLoadKg)
            // Each rung must be above the previous confirmed rung and below the assigned weight.
            if (load <= hundredths(confirmed.last().loadKg) || load >= assigned) return emptyList()
            confirmed += rung.copy(loadKg = decimal(load), plateCount = exact.platesPerSide.sumOf { it.pairCount })
        }
        return if (confirmed.zipWithNext().all { (a, b) -> a.loadKg < b.loadKg }) confirmed else emptyList()
    }

    /** Минимум блинов на сторону для каждого веса стороны от 0 до [maxKg]; [IMPOSSIBLE_COUNT] — не собрать. */
    private fun minPlateCounts(maxKg: Int, denominations: List<Int>): IntArray {
        val counts = IntArray(maxKg + 1) { IMPOSSIBLE_COUNT }.apply { this[0] = 0 }
        for (total in 1..maxKg) {
            for (kg in denominations) {
                // The sentinel plus 1 still fits in Int. Each denomination may repeat without
                // limit, because pairCount only decides whether it is used.
                if (kg <= total) counts[total] = minOf(counts[total], counts[total - kg] + 1)
            }
        }
        return counts
    }

    /**
     * Throws ArithmeticException if the value does not fit in Int.
     */
    private fun hundredths(value: BigDecimal): Int = value.setScale(2, RoundingMode.HALF_UP).movePointRight(2).intValueExact()

    private fun decimal(value: Int): BigDecimal = BigDecimal(value).movePointLeft(2).setScale(2)

    private const val IMPOSSIBLE_COUNT: Int = 1_000_000
}
