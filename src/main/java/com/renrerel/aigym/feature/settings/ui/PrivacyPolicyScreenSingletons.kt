/*
 * Holds one prebuilt composable showing a short privacy summary in the settings text colour, using
 * the app's bodyLarge style with size, weight, font family and line height set to 16sp, semibold,
 * default and 20sp.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.aiGymTypography

internal object `ComposableSingletons$PrivacyPolicyScreenKt` {

  val `lambda$-934170316`: @Composable () -> Unit = {
    Text(
      text = "Коротко: приложение хранит вашу почту и данные ваших тренировок, чтобы их вам же и показывать. Больше ни для чего.",
      color = SettingsDark.text,
      style = aiGymTypography.bodyLarge.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Default,
        lineHeight = 20.sp
      )
    )
  }
}
