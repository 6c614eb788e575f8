package com.renrerel.aigym.feature.goal

import kotlinx.serialization.Serializable

/**
 * Training goals. Serialized by enum name.
 */

@Serializable
enum class Goal {
    /**
     * Names must match server strings exactly; Goal.valueOf rejects anything else.
     */
    STRENGTH,

    HYPERTROPHY,

    STRENGTH_ENDURANCE,
}
