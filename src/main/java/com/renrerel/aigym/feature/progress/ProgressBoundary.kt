/*
 * Contract for loading an athlete's strength progress read; @Throws exposes the IOException to
 * Java callers.
 */
package com.renrerel.aigym.feature.progress

import com.renrerel.aigym.feature.home.model.SoloVbtStrengthProgressRead
import java.io.IOException

interface ProgressBoundary { @Throws(IOException::class) suspend fun load(athleteId: String, expectedSessionGeneration: Long): SoloVbtStrengthProgressRead }
