/*
 * Failure categories that a sensors operation can end in, shown through the UI state.
 */
package com.renrerel.aigym.feature.sensors

enum class SensorsError { TRANSPORT, CONFLICT_REFRESH_REQUIRED, INVALID_RESPONSE, SCOPE_CHANGED }
