@file:JvmName("PrimaryTabBarChromeKt")

package com.renrerel.aigym.core.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf

val LocalPrimaryTabBarChrome = staticCompositionLocalOf<PrimaryTabBarChrome?> { null }

@Composable
fun HidesPrimaryTabBar() {
    // With no chrome provided, nothing is hidden.
    val chrome = LocalPrimaryTabBarChrome.current ?: return
    // Keyed on chrome, so a new instance releases the old one before acquiring, which keeps counts
    // balanced.
    DisposableEffect(chrome) {
        chrome.acquire()
        onDispose { chrome.release() }
    }
}
