/*
 * Three recommendation states for a program weight: ready, unavailable or manual only.
 */
package com.renrerel.aigym.feature.program

enum class ProgramWeightRecommendationMode {
    READY,
    UNAVAILABLE,
    MANUAL_ONLY,
}
