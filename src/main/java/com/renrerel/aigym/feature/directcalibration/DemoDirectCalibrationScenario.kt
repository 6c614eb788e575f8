/*
 * Picks the demo boundary's starting run and whether preview or start fails.
 */
package com.renrerel.aigym.feature.directcalibration

enum class DemoDirectCalibrationScenario {
    SETUP,
    RESUMED,
    REJECTED,
    READY,
    COMPLETED,
    PREVIEW_ERROR,
    START_ERROR,
}
