/*
 * Serializable body that sends the session id under the key client_session_id.
 */
package com.renrerel.aigym.feature.measurement

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeasurementSessionCreate(@SerialName("client_session_id") val clientSessionId: String) {
    /**
     * kotlinx decoding also runs this check, so bad ids fail there too.
     */
    init {
        require(canonicalMeasurementUuid(clientSessionId))
    }
}
