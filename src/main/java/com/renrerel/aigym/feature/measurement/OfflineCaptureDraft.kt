/*
 * Pairs a local draft with one of its own client set ids; construction throws otherwise.
 */
package com.renrerel.aigym.feature.measurement

data class OfflineCaptureDraft(
    val draft: LocalMeasurementDraft,
    val clientSetId: String,
) {
    init {
        require(clientSetId in draft.clientSetIds)
    }
}
