// Stand-in for the backend's analysis: plain computations on what the app uploaded (reps and
// velocities from the raw TSV samples, e1RM rules, plate layouts). Used by StubBackend only.
package com.renrerel.aigym.stubs.backend

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.Instant
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class Segment(val name: String, val meanMps: Double, val minMps: Double)

class Rep(
    val number: Int,
    val mcvMps: Double,
    val peakMps: Double,
    val romM: Double,
    val eccentricS: Double?,
    val segments: List<Segment>,
)

class Layout(val totalKg: BigDecimal, val perSideKg: BigDecimal, val plates: List<Pair<BigDecimal, Int>>)

class Line(val intercept: Double, val slope: Double, val rSquared: Double)

object StubAnalysis {
    private const val G = 9.80665
    private const val MIN_ROM_M = 0.08
    private const val MIN_CONCENTRIC_S = 0.15
    const val BENCH_MVT_MPS = 0.17

    /**
     * Reps of one uploaded set. The accelerometer reads gravity plus the bar's acceleration; with
     * the bar at rest at both ends, the mean reading over the set is gravity, so the vertical
     * acceleration is the reading along it minus its length. Integrated once for velocity and
     * again for position; a concentric phase is a run of upward velocity that lifts the bar at
     * least 8 cm.
     */
    fun reps(tsv: ByteArray): List<Rep> {
        val lines = tsv.decodeToString().lines().map { it.trimEnd('\r') }.filter { it.isNotEmpty() }
        require(lines.isNotEmpty()) { "empty file" }
        val header = lines.first().split('\t')
        fun column(name: String) = header.indexOf(name).also { require(it >= 0) { "missing column $name" } }
        val side = column("DeviceName")
        val time = column("time")
        val axes = listOf(column("AccX(g)"), column("AccY(g)"), column("AccZ(g)"))
        val sampleTime = header.indexOf("sensor_sample_time")
        val rows = lines.drop(1).map { it.split('\t') }
        require(rows.all { it.size == header.size }) { "ragged rows" }
        // One sensor is enough for the vertical motion; the one with the most samples is used.
        val chosen = rows.groupBy { it[side] }.values.maxByOrNull { it.size } ?: return emptyList()
        if (chosen.size < 10) return emptyList()
        val times = chosen.map { row ->
            Instant.parse(row.getOrNull(sampleTime)?.takeIf { it.isNotEmpty() } ?: row[time])
        }
        val readings = chosen.map { row -> axes.map { row[it].toDouble() } }
        // Seconds from the first sample. The radio may drop frames when it falls behind, so a
        // reading stands for the time since the one before it (none for frames that share a
        // notification's timestamp).
        val at = times.map { Duration.between(times.first(), it).toNanos() / 1e9 }
        val span = at.last()
        if (span <= 0.0) return emptyList()
        val dt = span / (chosen.size - 1)
        fun weight(i: Int) = if (i == 0) 0.0 else at[i] - at[i - 1]
        val gravity = (0..2).map { axis -> readings.indices.sumOf { readings[it][axis] * weight(it) } / span }
        val g = sqrt(gravity.sumOf { it * it })
        val raw = readings.map { reading -> ((0..2).sumOf { reading[it] * gravity[it] } / g - g) * G }
        val window = max(1, (0.05 / dt).roundToInt())
        val acc = raw.indices.map { i ->
            val from = max(0, i - window / 2)
            val to = min(raw.size - 1, i + window / 2)
            val time = (from..to).sumOf(::weight)
            if (time > 0) (from..to).sumOf { raw[it] * weight(it) } / time else raw[i]
        }
        val n = acc.size
        val velocity = DoubleArray(n)
        for (i in 1 until n) velocity[i] = velocity[i - 1] + acc[i] * weight(i)
        val drift = velocity[n - 1]
        for (i in 0 until n) velocity[i] -= drift * at[i] / span
        val position = DoubleArray(n)
        for (i in 1 until n) position[i] = position[i - 1] + (velocity[i - 1] + velocity[i]) / 2 * weight(i)

        // Runs of one velocity sign.
        val runs = mutableListOf<IntRange>()
        var start = 0
        for (i in 1..n) {
            if (i == n || (velocity[i] > 0) != (velocity[start] > 0)) {
                runs += start until i
                start = i
            }
        }
        val reps = mutableListOf<Rep>()
        runs.forEachIndexed { index, run ->
            if (velocity[run.first] <= 0) return@forEachIndexed
            val peak = run.maxOf { velocity[it] }
            // Drops the slow creep at either end of the run.
            val first = run.firstOrNull { velocity[it] >= 0.02 } ?: return@forEachIndexed
            val last = run.last { velocity[it] >= 0.02 }
            val rom = position[last] - position[first]
            val duration = at[last] - at[first]
            if (rom < MIN_ROM_M || duration < MIN_CONCENTRIC_S) return@forEachIndexed
            val eccentric = runs.getOrNull(index - 1)?.takeIf {
                velocity[it.first] <= 0 && position[it.first] - position[it.last] >= MIN_ROM_M
            }?.let { at[it.last] - at[it.first] }
            val thirds = listOf("LOWER", "MIDDLE", "UPPER").mapIndexed { third, name ->
                val inThird = (first..last).filter {
                    min(2, ((position[it] - position[first]) / rom * 3).toInt()) == third
                }
                Segment(
                    name,
                    if (inThird.isEmpty()) 0.0 else inThird.sumOf { velocity[it] } / inThird.size,
                    if (inThird.isEmpty()) 0.0 else inThird.minOf { velocity[it] },
                )
            }
            reps += Rep(reps.size + 1, rom / duration, peak, rom, eccentric, thirds)
        }
        return reps
    }

    /** Loss from the fastest rep to the last one, in percent; null below two reps. */
    fun velocityLossPct(reps: List<Rep>): Double? {
        if (reps.size < 2) return null
        val best = reps.maxOf { it.mcvMps }
        return (best - reps.last().mcvMps) / best * 100
    }

    /** Bench press population load-velocity relation (%1RM from mean concentric velocity). */
    fun populationPercent(mcvMps: Double): Double = 8.4326 * mcvMps * mcvMps - 73.501 * mcvMps + 112.33

    /** Inverse of [populationPercent]: the expected velocity at a share of 1RM. */
    fun populationVelocity(percent: Double): Double {
        val c = 112.33 - percent
        val root = sqrt(max(0.0, 73.501 * 73.501 - 4 * 8.4326 * c))
        return (73.501 - root) / (2 * 8.4326)
    }

    fun epley(loadKg: Double, reps: Int): Double = if (reps <= 1) loadKg else loadKg * (1 + reps / 30.0)

    /** Least-squares line velocity = intercept + slope * load; null with fewer than two loads. */
    fun line(points: List<Pair<Double, Double>>): Line? {
        if (points.map { it.first }.distinct().size < 2) return null
        val mx = points.sumOf { it.first } / points.size
        val my = points.sumOf { it.second } / points.size
        val sxx = points.sumOf { (it.first - mx) * (it.first - mx) }
        val sxy = points.sumOf { (it.first - mx) * (it.second - my) }
        val syy = points.sumOf { (it.second - my) * (it.second - my) }
        val slope = sxy / sxx
        val r2 = if (syy == 0.0) 0.0 else sxy * sxy / (sxx * syy)
        return Line(my - slope * mx, slope, r2)
    }

    /** The 1RM of a load-velocity line: the load at the minimum velocity threshold. */
    fun e1rmFromLine(line: Line): Double? =
        if (line.slope >= 0) null else (BENCH_MVT_MPS - line.intercept) / line.slope

    /**
     * Loads that the bar and plates can make around [requestedKg]: exact (if any), the nearest
     * lower and the nearest higher. Per side, every plate can be used once per pair.
     */
    fun resolve(
        barKg: BigDecimal,
        plates: List<Pair<BigDecimal, Int>>,
        requestedKg: BigDecimal,
    ): Triple<Layout?, Layout?, Layout?> {
        val items = plates.flatMap { (denomination, pairs) -> List(pairs) { cents(denomination) } }
            .sortedDescending()
        val total = items.sum()
        // reach[s] = index of the plate that first made per-side sum s (in 0.01 kg), -1 if none.
        val reach = IntArray(total + 1) { -1 }
        reach[0] = Int.MAX_VALUE
        items.forEachIndexed { index, item ->
            for (s in total downTo item) if (reach[s] == -1 && reach[s - item] != -1) reach[s] = index
        }
        fun layout(sum: Int): Layout {
            val used = mutableListOf<Int>()
            var s = sum
            while (s > 0) {
                used += items[reach[s]]
                s -= items[reach[s]]
            }
            val perSide = BigDecimal(sum).movePointLeft(2)
            return Layout(
                kg(barKg + perSide + perSide),
                kg(perSide),
                used.groupingBy { it }.eachCount().entries.sortedByDescending { it.key }
                    .map { (plate, count) -> kg(BigDecimal(plate).movePointLeft(2)) to count },
            )
        }
        val doubled = (requestedKg - barKg).movePointRight(2)
        val exact = if (doubled.signum() >= 0 && doubled.stripTrailingZeros().scale() <= 0 &&
            doubled.remainder(BigDecimal(2)).signum() == 0
        ) {
            doubled.toInt() / 2
        } else {
            null
        }
        val target = doubled.toDouble() / 2
        val lower = (0..total).lastOrNull { reach[it] != -1 && it < target }
        val higher = (0..total).firstOrNull { reach[it] != -1 && it > target }
        return Triple(
            exact?.takeIf { it <= total && reach[it] != -1 }?.let(::layout),
            lower?.let(::layout),
            higher?.let(::layout),
        )
    }

    private fun cents(kg: BigDecimal): Int = kg.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toInt()

    /** Kilograms with at most two decimals and no trailing zeros: 62.50 -> 62.5, 60.00 -> 60. */
    fun kg(value: BigDecimal): BigDecimal {
        val stripped = value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
        return if (stripped.scale() < 0) stripped.setScale(0) else stripped
    }

    fun kg(value: Double): BigDecimal = kg(BigDecimal.valueOf(value))

    /** Rounded to a multiple of [step] kilograms. */
    fun roundTo(value: Double, step: BigDecimal): BigDecimal =
        kg(BigDecimal.valueOf(value).divide(step, 0, RoundingMode.HALF_UP).multiply(step))
}
