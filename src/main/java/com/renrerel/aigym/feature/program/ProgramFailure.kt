package com.renrerel.aigym.feature.program

internal enum class ProgramFailure {
    RETRY,
    REFRESH,
    UNAUTHORIZED,
    INVALID_RESPONSE,
}
