/*
 * Serves home context from bundled fixtures instead of a server: calibration is decoded from one
 * allow-listed fixture file, and the sensor is always reported as not bound.
 */
package com.renrerel.aigym.feature.home.context

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class DemoContextApi(
    private val fixtures: DemoContextFixtureReader,
    private val calibrationFixturePath: String? = null,
) : HomeContextApi {
    /**
     * Strict decoding: any key the model lacks throws, so fixtures must match the serializer
     * exactly.
     */
    private val json =
        Json {
            ignoreUnknownKeys = false
            explicitNulls = true
        }

    init {
        // Rejects any path outside the allow-list at construction, so only known fixtures are ever
        // read.
        require(calibrationFixturePath == null || calibrationFixturePath in allowedCalibrationFixtures) {
            "Unsupported demo calibration fixture"
        }
    }

    /**
     * Without a fixture path this returns null without reading; athlete and generation are
     * ignored.
     */
    override suspend fun activeCalibration(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): CalibrationRead? = calibrationFixturePath?.let { path -> decode(fixtures.read(path), CalibrationRead.serializer()) }

    override suspend fun sensorBinding(
        athleteId: String,
        expectedSessionGeneration: Long,
    ): SensorBindingResult = SensorBindingResult.NotBound

    private fun <T> decode(
        source: String,
        serializer: KSerializer<T>,
    ): T = json.decodeFromString(serializer, source)

    private companion object {
        val allowedCalibrationFixtures =
            setOf("home-demo/vbt_calibration/active.json")
    }
}
