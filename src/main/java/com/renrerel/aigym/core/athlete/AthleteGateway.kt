/*
 * Declares how athlete lists are fetched for a given session generation, optionally including
 * archived athletes.
 */
package com.renrerel.aigym.core.athlete

import com.renrerel.aigym.core.network.AthleteRead

interface AthleteGateway {
    suspend fun list(
        expectedSessionGeneration: Long,
        includeArchived: Boolean = false,
    ): List<AthleteRead>
}
