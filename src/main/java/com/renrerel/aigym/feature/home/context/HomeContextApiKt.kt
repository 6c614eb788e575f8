@file:JvmName("HomeContextApiKt")

package com.renrerel.aigym.feature.home.context

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException

/**
 * Only NotFound becomes NotBound; every other API error is rethrown unchanged.
 */
@Throws(ApiException::class)
internal fun bindingResultFor(error: ApiException): SensorBindingResult =
    when (error.error) {
        is ApiError.NotFound -> SensorBindingResult.NotBound
        else -> throw error
    }
