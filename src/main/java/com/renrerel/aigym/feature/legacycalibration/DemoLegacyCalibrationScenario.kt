/*
 * Each constant's lowercase name selects the demo's first fixture.
 */
package com.renrerel.aigym.feature.legacycalibration

enum class DemoLegacyCalibrationScenario {
    INTRO,
    RESUMING,
    REJECTED,
    READY,
    COMPLETED,
}
