/*
 * Checks the file-backed draft store over a temporary directory: one test walks a draft from
 * creation through a captured set, server binding, queuing and a finish request to clearing, and
 * the other checks that a bound draft keeps its server session and that a missing draft cannot be
 * finished. The store and its root are lazy, so they are built only when a test touches them,
 * after the TemporaryFolder rule has made its directory.
 */
package com.renrerel.aigym.feature.measurement

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LocalMeasurementDraftStoreTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * A non-demo scope; the checks on the listing show that drafts are kept apart per scope.
     */
    private val scope = MeasurementScope("account", ATHLETE, 1L, isDemo = false)
    private val root by lazy { folder.root.toPath().resolve("measurement-drafts-v1") }
    private val store by lazy { LocalMeasurementDraftStore(root) }

    @Test
    fun aDraftKeepsItsSetsUntilTheyAreQueuedAndIsClearedOnceFinished() {
        val created = store.create(scope, SESSION)
        // Creating the same client session twice gives back an equal draft rather than a second
        // one.
        assertEquals(created, store.create(scope, SESSION))
        store.registerCapture(scope, SET, SESSION)
        store.bind(scope, SESSION, SERVER)
        // The draft lives in a file, so a new store over the same directory reads it back.
        val reread = LocalMeasurementDraftStore(root).load(scope, SESSION)!!
        assertEquals(listOf(SET), reread.clientSetIds)
        assertEquals(SERVER, reread.measurementSessionId)
        assertEquals(listOf(SESSION), store.all(scope).map { it.clientSessionId })
        // A scope that differs only in athlete sees none of these drafts.
        assertTrue(store.all(scope.copy(athleteId = SERVER)).isEmpty())

        // Bound with every set queued, the draft is an ordinary server session until a finish is
        // requested.
        store.acknowledgeQueued(scope, SESSION, SET)
        // Once its only captured set is acknowledged as queued, the bound draft drops out of the
        // listing; requesting a finish brings it back with finishRequested set.
        assertTrue(store.all(scope).isEmpty())
        store.requestFinish(scope, SESSION)
        assertTrue(store.all(scope).single().finishRequested)

        // Clearing needs the bound server session: OTHER returns false and keeps the draft, SERVER
        // returns true and the draft is gone.
        assertFalse(store.clearFinished(scope, SESSION, OTHER))
        assertTrue(store.clearFinished(scope, SESSION, SERVER))
        assertNull(store.load(scope, SESSION))
    }

    @Test
    fun aBoundDraftRefusesAnotherSessionAndMissingDraftsCannotFinish() {
        store.create(scope, SESSION)
        store.bind(scope, SESSION, SERVER)
        // Binding again to a different server session throws IllegalArgumentException, and the
        // next line shows the first binding survives.
        assertThrows(IllegalArgumentException::class.java) { store.bind(scope, SESSION, OTHER) }
        assertEquals(SERVER, store.load(scope, SESSION)?.measurementSessionId)
        // OTHER has no draft in this scope, so a finish request for it throws.
        assertThrows(IllegalArgumentException::class.java) { store.requestFinish(scope, OTHER) }
    }

    private companion object {
        const val ATHLETE = "11111111-1111-4111-8111-111111111111"
        const val SESSION = "22222222-2222-4222-8222-222222222222"
        const val SET = "33333333-3333-4333-8333-333333333333"
        const val SERVER = "44444444-4444-4444-8444-444444444444"
        const val OTHER = "55555555-5555-4555-8555-555555555555"
    }
}
