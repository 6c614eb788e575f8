/*
 * Pairs the active program, which may be null, with an optional session execution read.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead

data class ProgramSnapshot(
    val activeProgram: SoloVbtProgramRead?,
    val execution: SoloVbtSessionExecutionRead? = null,
)
