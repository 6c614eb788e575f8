/*
 * Tests SensorsStore with a fake boundary, an in-memory kit selection and an in-memory
 * verified-binding cache. The fake roster returns one kit or throws the current failure, binding
 * returns the binding field regardless of failure, and create always throws. The tests check the
 * binding state, lease, provenance and capture eligibility after each refresh. They also cover
 * falling back to the cached binding when the roster fails, and how a conflict on create blocks
 * changes until a refresh succeeds.
 */
package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.home.context.SensorBindingRead
import com.renrerel.aigym.feature.home.context.SensorBindingResult
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SensorsStoreTest {
    /**
     * The scope holds the account, an athlete and generation 3.
     */
    private val scope = SensorsScope(ACCOUNT, "22222222-2222-4222-8222-222222222222", 3L)
    private val kit = SensorKit(
        KIT, ACCOUNT, "VBT-KIT-0001", null, "AA:00:00:00:00:01", "AA:00:00:00:00:02",
        SensorKitStatus.ACTIVE, "2026-01-01T10:00:00Z", "2026-01-01T10:00:00Z",
    )
    /**
     * A binding to the kit's own left and right serials, at revision 1.
     */
    private val bound = SensorBindingRead(KIT, kit.leftSensorSerial, kit.rightSensorSerial, 1, "2026-01-01T10:00:00Z")

    private var binding: SensorBindingResult = SensorBindingResult.NotBound
    private var failure: Exception? = null
    private val api = object : SensorsBoundary {
        override suspend fun roster(generation: Long): List<SensorKit> {
            // Only roster and create see failure; binding keeps answering, so setting failure
            // fails the roster alone.
            failure?.let { throw it }
            return listOf(kit)
        }
        override suspend fun binding(athleteId: String, generation: Long) = binding
        override suspend fun create(athleteId: String, request: SensorBindingCreate, generation: Long): SensorBindingRead =
            throw checkNotNull(failure)
        override suspend fun swap(athleteId: String, request: SensorBindingMutation, generation: Long) = bound
        override suspend fun replace(athleteId: String, request: SensorBindingReplace, generation: Long) = bound
    }
    private val selections = object : SensorSelectionStorage {
        val saved = mutableMapOf<String, String?>()
        override fun load(accountId: String) = saved[accountId]
        override fun save(accountId: String, kitId: String?) { saved[accountId] = kitId }
    }
    private val cache = object : VerifiedSensorBindingCache {
        var record: VerifiedSensorBindingCacheRecord? = null
        override fun load(scope: SensorsScope) = record
        // Each save succeeds and replaces the single held record.
        override fun save(scope: SensorsScope, record: VerifiedSensorBindingCacheRecord): Boolean {
            this.record = record
            return true
        }
        override fun clear(scope: SensorsScope): Boolean {
            record = null
            return true
        }
    }
    private val store = SensorsStore(api, selections, cache).apply { configure(scope) }

    @Test
    fun refreshGivesNotBoundThenAVerifiedLeaseThatSurvivesGoingOffline() = runBlocking<Unit> {
        // Refresh succeeds with NotBound, which gives no lease and no capture eligibility.
        assertTrue(store.refresh())
        assertEquals(SensorsBindingState.NotBound, store.state.value.binding)
        assertNull(store.state.value.lease)
        assertFalse(store.state.value.captureEligible)

        binding = SensorBindingResult.Bound(bound)
        assertTrue(store.refresh())
        assertEquals(SensorsBindingState.Bound(bound), store.state.value.binding)
        // The lease pairs the binding with the roster kit it names.
        assertEquals(BindingLease(bound, kit), store.state.value.lease)
        assertEquals(SensorBindingProvenance.SERVER_VERIFIED, store.state.value.provenance)
        // A server-verified binding is written to the cache together with the selected kit id.
        assertEquals(KIT, cache.record?.selectedKitId)

        // Offline, the last verified binding stays usable from the cache.
        failure = ApiException(ApiError.Transport(IOException()))
        // The roster now throws a transport error, yet refresh still succeeds, serving the cached
        // binding as OFFLINE_CACHED and still capture-eligible.
        assertTrue(store.refresh())
        assertEquals(SensorBindingProvenance.OFFLINE_CACHED, store.state.value.provenance)
        assertTrue(store.state.value.captureEligible)
    }

    @Test
    fun aConflictOnCreateRequiresARefreshBeforeAnyOtherChange() = runBlocking<Unit> {
        store.refresh()
        failure = ApiException(ApiError.ClientRejection(409, null))
        // The create is wrapped in runCatching; the test checks only the state it leaves behind.
        runCatching { store.create(scope, CreateBindingIntent("VBT-KIT-0001", null, "L", "R", null)) }
        assertEquals(SensorsBindingState.Error(SensorsError.CONFLICT_REFRESH_REQUIRED), store.state.value.binding)
        assertTrue(store.state.value.refreshRequired)
        // While refreshRequired is set, a further create returns false.
        assertFalse(store.create(scope, CreateBindingIntent("VBT-KIT-0001", null, "L", "R", null)))

        failure = null
        binding = SensorBindingResult.Bound(bound)
        // A successful refresh clears refreshRequired and shows the server's binding again.
        assertTrue(store.refresh())
        assertFalse(store.state.value.refreshRequired)
        assertEquals(SensorsBindingState.Bound(bound), store.state.value.binding)
    }

    private companion object {
        const val ACCOUNT = "11111111-1111-4111-8111-111111111111"
        const val KIT = "33333333-3333-4333-8333-333333333333"
    }
}
