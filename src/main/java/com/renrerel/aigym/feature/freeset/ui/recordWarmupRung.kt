/*
 * Passes one UI warmup rung to the ladder store's record call for the given feature.
 */
package com.renrerel.aigym.feature.freeset.ui

import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.feature.freeset.WarmupLadderStore

import java.math.BigDecimal

internal suspend fun recordWarmupRung(
    store: WarmupLadderStore,
    feature: RealCaptureFeature,
    rung: WarmupRungUi,
) {
    // The id must parse as an Int or toInt throws; going through toString keeps 62.5 exact as a
    // BigDecimal.
    store.record(
        feature,
        rung.id.toInt(),
        BigDecimal(rung.loadKg.toString()),
    )
}
