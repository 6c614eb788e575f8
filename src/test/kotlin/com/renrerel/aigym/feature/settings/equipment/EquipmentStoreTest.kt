/*
 * Checks that EquipmentStore keeps a rejected draft after a revision conflict and sends nothing
 * more until it reloads. The fake boundary answers every load with the stored profile, and it
 * rejects with 409 any save whose expected revision differs from the stored one. Trace: the load
 * sees revision 3, then another device makes it 4. The save of 15 kg sends 3 and fails, and later
 * saves and retry return RefreshRequired. After a reload, the save sends 4 and leaves revision 5.
 */
package com.renrerel.aigym.feature.settings.equipment

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import java.math.BigDecimal
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EquipmentStoreTest {
    private val scope = EquipmentStore.Scope("account", "26000000-0000-0000-0000-000000000001", 1L, isDemo = false)
    private var stored = EquipmentProfileRead(BigDecimal("20"), listOf(EquipmentPlate(BigDecimal("5"), 8)), revision = 3)
    private val sent = mutableListOf<EquipmentProfilePut>()
    private val boundary = object : EquipmentBoundary {
        override suspend fun load(athleteId: String, expectedSessionGeneration: Long) = EquipmentLoadResult.Profile(stored)

        // Like the server: a save must name the stored revision, or it is answered with 409.
        override suspend fun save(athleteId: String, payload: EquipmentProfilePut, expectedSessionGeneration: Long): EquipmentProfileRead {
            sent += payload
            if (payload.expectedRevision != stored.revision) throw ApiException(ApiError.ClientRejection(409, null))
            // Only the bar mass and the revision change; the payload's plates are not kept.
            stored = stored.copy(barMassKg = payload.barMassKg, revision = stored.revision + 1)
            return stored
        }
    }
    /**
     * configure(scope) runs before any call, and the store gets the boundary through a lambda.
     */
    private val store = EquipmentStore({ boundary }).apply { configure(scope) }

    private suspend fun saveBar(kg: String) = store.saveEquipment(BigDecimal(kg), listOf(BigDecimal("5")), scope)

    @Test
    fun aRevisionConflictKeepsTheDraftAndBlocksSavesUntilAReload() = runTest {
        store.load(scope)
        // Another device saved in the meantime.
        stored = stored.copy(revision = 4)
        assertEquals(EquipmentStore.Result.Failed(EquipmentStore.Failure.ConflictRefreshRequired), saveBar("15"))
        assertEquals(3, sent.single().expectedRevision)
        assertEquals(BigDecimal("15"), (store.state.value as EquipmentStore.State.Failed).draft?.barMassKg)

        assertEquals(EquipmentStore.Result.RefreshRequired, saveBar("15"))
        assertEquals(EquipmentStore.Result.RefreshRequired, store.retry(scope))
        // One payload sent proves that the blocked save and the retry never reached the boundary.
        assertEquals(1, sent.size)

        store.load(scope)
        assertTrue(saveBar("15") is EquipmentStore.Result.Saved)
        assertEquals(4, sent.last().expectedRevision)
        assertEquals(5, store.profileSnapshot?.revision)
    }
}
