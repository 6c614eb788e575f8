/*
 * Loads the "progressAvailable" fixture, decodes it with the strict shared json and validates it
 * before returning.
 */
package com.renrerel.aigym.feature.progress

import com.renrerel.aigym.feature.home.model.SoloVbtStrengthProgressRead
import java.io.IOException

class DemoProgressBoundary(private val reader: DemoProgressFixtureReader) : ProgressBoundary {
    /**
     * Both arguments are ignored, so each call reads the same fixture.
     */
    @Throws(IOException::class)
    override suspend fun load(athleteId: String, expectedSessionGeneration: Long): SoloVbtStrengthProgressRead =
        json.decodeFromString<SoloVbtStrengthProgressRead>(reader.read("progressAvailable"))
            .requireValidStrengthProgress()
}
