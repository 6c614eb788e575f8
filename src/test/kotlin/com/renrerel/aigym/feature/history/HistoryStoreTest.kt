/*
 * Tests the paged workout list in HistoryStore against a boundary that logs each cursor and can be
 * made to fail. The first page returns a and b with a next cursor, and the second returns b and c
 * with none, so the overlap shows that duplicates are dropped. The failure cases show when the
 * list falls back to the pages already loaded.
 */
package com.renrerel.aigym.feature.history

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import com.renrerel.aigym.feature.progress.ui.loadExpectedHistoryForced
import java.io.IOException
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryStoreTest {
    private val scope = HistoryStore.Scope("account", "athlete", 1L, isDemo = false)
    private val a = card("11111111-1111-4111-8111-111111111111")
    private val b = card("22222222-2222-4222-8222-222222222222")
    private val c = card("33333333-3333-4333-8333-333333333333")

    /**
     * Cursors in the order the pages were requested; null asks for the first page.
     */
    private val cursors = mutableListOf<String?>()
    private var failure: Exception? = null
    private val boundary = object : HistoryBoundary {
        override suspend fun page(athleteId: String, cursor: String?, expectedSessionGeneration: Long): HistoryPageRead {
            cursors += cursor
            failure?.let { throw it }
            return if (cursor == null) page(listOf(a, b), "next") else page(listOf(b, c), null)
        }
        // Detail and bench always throw, since these tests read only pages.
        override suspend fun detail(athleteId: String, workoutId: String, expectedSessionGeneration: Long) = throw IOException()
        override suspend fun bench(athleteId: String, setId: String, expectedSessionGeneration: Long) = throw IOException()
    }
    private val store = HistoryStore({ boundary }, { error("demo") }).apply { configure(scope) }

    @Test
    fun showMoreAppendsTheNextPageUntilTheLastOne() = runTest {
        store.load(scope)
        assertEquals(HistoryStore.ListState.Ready(listOf(a, b), "next"), store.listState.value)
        // "Показать ещё" loads with the cursor and keeps each workout once.
        loadExpectedHistoryForced(store, scope)
        assertEquals(listOf(null, "next"), cursors)
        assertEquals(HistoryStore.ListState.Ready(listOf(a, b, c), null), store.listState.value)
        // With no next cursor left, asking for another page is refused.
        assertEquals(HistoryStore.Result.NotAllowed, store.load(scope, nextPage = true))
    }

    @Test
    fun onlyATransportFailureFallsBackToTheLoadedPages() = runTest {
        failure = ApiException(ApiError.Transport(IOException()))
        assertEquals(HistoryStore.Result.Failed, store.load(scope))
        // Nothing cached yet, so there is nothing to show offline.
        assertEquals(HistoryStore.ListState.Error, store.listState.value)

        failure = null
        store.load(scope)
        // After a good load, a transport failure keeps the loaded items and their cursor as
        // OfflineCached.
        failure = ApiException(ApiError.Transport(IOException()))
        store.load(scope)
        assertEquals(HistoryStore.ListState.OfflineCached(listOf(a, b), "next"), store.listState.value)
        // A server error shows Error even though pages were loaded before.
        failure = ApiException(ApiError.Server(500, null))
        store.load(scope)
        assertEquals(HistoryStore.ListState.Error, store.listState.value)
    }

    /**
     * Cards differ from each other only by id.
     */
    private fun card(id: String) = HistoryCardRead(id, "2026-10-03T12:00:00+00:00", "Жим лёжа", "COMPLETED", emptyList())

    private fun page(items: List<HistoryCardRead>, next: String?) = HistoryPageRead("solo-mvp-parallel-v1", items, next)
}
