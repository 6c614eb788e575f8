/*
 * Runs SessionStore over the app's SecureTokenStore on Robolectric, so demo state written by one
 * store instance is read by the next. A new instance followed by restore plays the part of an app
 * restart. The tests check that demo entry persists until logout. They also check that a 401
 * handler still signs out when its coroutine is already cancelled.
 */
package com.renrerel.aigym.core.session

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    // The app's own vault over SharedPreferences; empty and demo vaults need no key store.
    private fun store() = SessionStore(
        SecureTokenStore(RuntimeEnvironment.getApplication()),
        ScriptedAuthGateway(),
        TestDemoAccount,
    )

    @Test
    fun demoEntryIsKeptAcrossRestartsUntilLogout() = runTest {
        val first = store()
        // A fresh vault holds nothing, so restore must end SignedOut.
        first.restore()
        assertEquals(SessionState.SignedOut, first.state.value)

        first.enterDemo()
        assertEquals(SessionState.SignedIn(TestDemoAccount.account, isDemo = true), first.state.value)
        val snapshot = first.snapshot()
        assertTrue(snapshot.isDemo)
        assertNull(snapshot.bearerTokenOrNull())

        // The new store shares the same preferences, so restore alone must rebuild the demo
        // SignedIn state.
        val restarted = store()
        restarted.restore()
        assertEquals(SessionState.SignedIn(TestDemoAccount.account, isDemo = true), restarted.state.value)
        assertTrue(restarted.snapshot().isDemo)

        // Logout clears the stored demo entry, so a further fresh store restores to SignedOut.
        restarted.logout()
        val afterLogout = store()
        afterLogout.restore()
        assertEquals(SessionState.SignedOut, afterLogout.state.value)
    }

    @Test
    fun unauthorizedAnswerSignsOutAlsoWhenItsRequestIsCancelled() = runTest {
        val store = store()
        store.restore()
        store.enterDemo()
        // The generation read from the current snapshot is what the 401 handler receives.
        val generation = store.snapshot().generation
        // The request that got the 401 is cancelled meanwhile, as when its screen goes away.
        launch {
            // The job is cancelled before handleUnauthorized runs, so any cancellable suspension
            // inside it would throw; the assertion requires the sign-out to happen anyway.
            cancel()
            store.handleUnauthorized(generation)
        }.join()
        assertEquals(SessionState.SignedOut, store.state.value)
    }
}
