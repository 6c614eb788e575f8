/*
 * Enumerates the four failure outcomes a program operation can report.
 */
package com.renrerel.aigym.feature.program

enum class ProgramFailure {
    RETRY,
    REFRESH,
    UNAUTHORIZED,
    INVALID_RESPONSE,
}
