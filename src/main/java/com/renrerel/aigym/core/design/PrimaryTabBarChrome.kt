package com.renrerel.aigym.core.design

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Счётчик запросов на скрытие основной нижней панели вкладок.
 */
class PrimaryTabBarChrome {
    /**
     * The bar stays hidden while this is above zero. Every acquire needs a matching release.
     */
    var hideRequests by mutableIntStateOf(0)
        private set

    internal fun acquire() {
        hideRequests += 1
    }

    internal fun release() {
        hideRequests -= 1
    }
}
