/*
 * Enumerates the serializable phases a capture can be in.
 */
package com.renrerel.aigym.core.capture

import kotlinx.serialization.Serializable

@Serializable
enum class CapturePhase {
    PERSISTED,
    UPLOADING,
    ACCEPTED_AWAITING_ADVANCE,
    FINALIZED,
    TERMINAL_ATTENTION,
}
