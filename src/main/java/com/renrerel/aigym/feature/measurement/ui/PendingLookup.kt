/*
 * Sealed states of a lookup that yields a capture snapshot.
 */
package com.renrerel.aigym.feature.measurement.ui

import com.renrerel.aigym.core.capture.CaptureSnapshot

internal sealed interface PendingLookup {
    data object Checking : PendingLookup

    data object Failed : PendingLookup

    /**
     * Ready may still hold a null snapshot.
     */
    data class Ready(val snapshot: CaptureSnapshot?) : PendingLookup
}
