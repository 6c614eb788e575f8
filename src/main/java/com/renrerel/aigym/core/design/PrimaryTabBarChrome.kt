/*
 * Counts the composables that ask to hide the main tab bar. HidesPrimaryTabBar raises the shared
 * counter when it enters composition and lowers it on disposal, and hideRequests is snapshot
 * state, so readers recompose when it changes.
 */
package com.renrerel.aigym.core.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Счётчик запросов на скрытие основной нижней панели вкладок.
 */
class PrimaryTabBarChrome {
    var hideRequests by mutableIntStateOf(0)
        private set

    internal fun acquire() {
        hideRequests += 1
    }

    internal fun release() {
        hideRequests -= 1
    }
}

val LocalPrimaryTabBarChrome = staticCompositionLocalOf<PrimaryTabBarChrome?> { null }

@Composable
fun HidesPrimaryTabBar() {
    // With no chrome provided, the call does nothing.
    val chrome = LocalPrimaryTabBarChrome.current ?: return
    DisposableEffect(chrome) {
        chrome.acquire()
        onDispose { chrome.release() }
    }
}
