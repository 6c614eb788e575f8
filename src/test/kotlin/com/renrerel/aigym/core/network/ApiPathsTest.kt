/*
 * Checks that ApiPaths builds API paths from athlete and session ids. It also checks that any id
 * other than a full canonical UUID is rejected with IllegalArgumentException, in the first id slot
 * and in the second slot of several builders.
 */
package com.renrerel.aigym.core.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ApiPathsTest {
    /**
     * Canonical UUID strings; session fills both the session and the prescription slot of the
     * load-override path.
     */
    private val athlete = "26000000-0000-0000-0000-000000000001"
    private val session = "4b5f3a52-8f4d-4c21-9a57-0d8c1b7e2f10"

    @Test
    fun idsBecomePathSegmentsOnlyAsCanonicalUuids() {
        assertEquals("/api/v1/solo/athletes/$athlete/equipment", ApiPaths.equipment(athlete))
        assertEquals(
            "/api/v1/solo/athletes/$athlete/vbt-sessions-v2/$session/prescriptions/$session/load-override",
            ApiPaths.vbtPrescriptionLoadOverride(athlete, session, session),
        )
        // A short form that UUID.fromString accepts, and texts that would add or climb path segments.
        for (bad in listOf("", "1-2-3-4-5", "../../users/me", "$athlete/history")) {
            // Each bad id is tried alone in equipment and, with a valid athlete id in front, in
            // the second slot of three other builders, so every builder must check each id it
            // gets.
            assertThrows(IllegalArgumentException::class.java) { ApiPaths.equipment(bad) }
            assertThrows(IllegalArgumentException::class.java) { ApiPaths.finishVbtSession(athlete, bad) }
            assertThrows(IllegalArgumentException::class.java) { ApiPaths.startCurrentVbtSession(athlete, bad) }
            assertThrows(IllegalArgumentException::class.java) { ApiPaths.historyDetail(athlete, bad) }
        }
    }
}
