package com.renrerel.aigym.core.network

import com.renrerel.aigym.core.session.SessionSnapshot

/** Reads the current session state and reacts to unauthorized responses. */
public interface SessionSnapshotProvider {
    public suspend fun snapshot(): SessionSnapshot
    /**
     * Receives the session generation the unauthorized request was made under.
     */
    public suspend fun handleUnauthorized(expectedGeneration: Long)
    public suspend fun isCurrent(generation: Long): Boolean
}
