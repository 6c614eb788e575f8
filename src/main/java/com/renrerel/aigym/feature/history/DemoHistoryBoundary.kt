/*
 * Serves the history reads from named JSON fixtures and from a few workouts built in code. A page
 * read picks its fixture by whether a cursor is given. A detail read first tries the calendar
 * workouts and falls back to one shared fixture for known legacy ids. A bench read accepts only
 * listed set ids. Fixture results get the requested id copied in before requireValid runs, so one
 * fixture can answer for several ids.
 */
package com.renrerel.aigym.feature.history

import java.io.IOException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Unknown keys are not ignored, so a fixture field that the models lack makes decoding throw.
 */
private val demoJson = Json { ignoreUnknownKeys = false }

private val legacyWorkoutIds = setOf(
    "11111111-1111-4111-8111-111111111111",
    "55555555-5555-4555-8555-555555555555",
)

private val legacyBenchSetIds = setOf(
    "22222222-2222-4222-8222-222222222222",
    "33333333-3333-4333-8333-333333333333",
    "44444444-4444-4444-8444-444444444444",
)

/**
 * This equals the set id built for calendar day 1, which detail lists for analysis only when
 * includeCalendarAnalysis is on.
 */
private const val CalendarBenchSetId = "33000000-0000-4000-8000-000000000001"

class DemoHistoryBoundary(
    private val fixtureReader: DemoHistoryFixtureReader,
    private val includeCalendarAnalysis: Boolean = false,
) : HistoryBoundary {
    /**
     * A null cursor reads the first-page fixture and any other cursor reads the empty fixture, so
     * every page after the first is empty.
     */
    @Throws(IOException::class)
    override suspend fun page(
        athleteId: String,
        cursor: String?,
        expectedSessionGeneration: Long,
    ): HistoryPageRead = demoJson.decodeFromString<HistoryPageRead>(
        fixtureReader.read(if (cursor == null) "historyPage" else "historyEmpty"),
    ).requireValid()

    @Throws(IOException::class)
    override suspend fun detail(
        athleteId: String,
        workoutId: String,
        expectedSessionGeneration: Long,
    ): WorkoutDetailRead = calendarDetail(workoutId, includeCalendarAnalysis)
        ?: run {
            // An id that is neither a calendar day nor a legacy workout throws
            // IllegalArgumentException.
            require(workoutId in legacyWorkoutIds) { "Unknown demo workout" }
            demoJson.decodeFromString<WorkoutDetailRead>(fixtureReader.read("workoutDetail"))
                .copy(workoutId = workoutId)
                .requireValid(workoutId)
        }

    @Throws(IOException::class)
    override suspend fun bench(
        athleteId: String,
        setId: String,
        expectedSessionGeneration: Long,
    ): BenchAnalysisRead {
        // The calendar set is accepted only under includeCalendarAnalysis, which matches when
        // calendar day 1 offers it.
        require(setId in legacyBenchSetIds || (includeCalendarAnalysis && setId == CalendarBenchSetId)) {
            "Unknown demo set"
        }
        // One fixture serves every accepted set, and the requested id replaces the one in the
        // fixture.
        return demoJson.decodeFromString<BenchAnalysisRead>(fixtureReader.read("benchApplicable"))
            .copy(setId = setId)
            .requireValid(setId)
    }
}

// Calendar demo workouts are identified by a trailing digit 1..5; any other id yields null.
private fun calendarDetail(workoutId: String, includeCalendarAnalysis: Boolean): WorkoutDetailRead? {
    // The shared prefix is stripped and the rest is parsed. An id without the prefix stays whole
    // and fails to parse. The rebuilt-id check rejects forms such as "+3" that parse but differ
    // from the id, and the range check rejects "12".
    val day = workoutId.removePrefix("31000000-0000-4000-8000-00000000000")
        .toIntOrNull()
        ?.takeIf { workoutId == "31000000-0000-4000-8000-00000000000$it" && it in 1..5 }
        ?: return null
    // In each row, tonnage is reps times load, for example 8 × 65 = 520. Day 4 has no load and
    // zero reps.
    val values = when (day) {
        1 -> CalendarValues("2026-10-03T12:00:00+00:00", "Жим лёжа", 8, "520", "65")
        2 -> CalendarValues("2026-10-05T12:00:00+00:00", "Жим лёжа", 6, "540", "90")
        3 -> CalendarValues("2026-10-07T12:00:00+00:00", "Жим лёжа", 3, "315", "105")
        4 -> CalendarValues("2026-10-06T12:00:00+00:00", "Жим лёжа", 0, "0", null)
        5 -> CalendarValues("2026-10-06T12:00:00+00:00", "Жим узким хватом", 8, "560", "70")
        else -> return null
    }
    // A null load gives an empty set list, so day 4 yields an exercise with zero sets.
    val sets = values.load?.let {
        listOf(
            HistorySetRead(
                setId = "33000000-0000-4000-8000-00000000000$day",
                ordinal = 1,
                assignedLoadKg = it.toBigDecimal(),
                completedReps = values.reps,
                status = "GOOD",
                headline = "Подход выполнен",
                repVelocitiesMps = emptyList(),
                bestVelocityMps = null,
                velocityLossPct = null,
            ),
        )
    }.orEmpty()
    // Only day 1 lists a bench analysis set, and only when includeCalendarAnalysis is on.
    return WorkoutDetailRead(
        contractVersion = "solo-mvp-parallel-v1",
        workoutId = workoutId,
        status = "COMPLETED",
        completedAt = values.completedAt,
        exercises = listOf(
            ExerciseSummaryRead(
                contextId = "32000000-0000-4000-8000-00000000000$day",
                exercise = "BENCH_PRESS",
                headline = values.headline,
                setCount = if (values.load == null) 0 else 1,
                repCount = values.reps,
                tonnageKg = values.tonnage.toBigDecimal(),
                sets = sets,
                comparisonText = null,
            ),
        ),
        benchAnalysisSetIds = if (includeCalendarAnalysis && day == 1) listOf(CalendarBenchSetId) else emptyList(),
    ).requireValid(workoutId)
}
