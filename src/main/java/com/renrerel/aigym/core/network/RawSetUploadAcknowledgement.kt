/*
 * Decodes the server's upload reply and checks that its set_id is a canonical UUID.
 */
package com.renrerel.aigym.core.network

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RawSetUploadAcknowledgement(
    @SerialName("set_id") public val setId: String,
) {
    public fun requireValid(): RawSetUploadAcknowledgement = apply {
        val uuid = runCatching { UUID.fromString(setId) }.getOrNull()
        // A failed parse gives null, and any other spelling differs after the round trip, so both
        // fail the check.
        require(uuid?.toString().equals(setId, ignoreCase = true)) {
            "set_id must be a UUID"
        }
    }
}
