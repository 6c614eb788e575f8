/*
 * Marks whether a summarized session was completed fully or only partly.
 */
package com.renrerel.aigym.feature.program.ui

enum class ProgramSummaryCompletion {
    Full,
    Partial,
}
