/*
 * Keeps four composable lambdas for the additional settings screen as fields of one object, so
 * each is built once and reused: three plain content blocks and one block scoped to a RowScope.
 */
package com.renrerel.aigym.feature.settings.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$AdditionalSettingsScreenKt` {

  val `lambda$-1871189484`: @Composable () -> Unit = {
    Text("Аккаунт не удалён")
  }

  val `lambda$1318049184`: @Composable () -> Unit = {
    NavigationRow(title = "Положение на грифе", detail = "Настроить размещение датчиков")
  }

  val `lambda$1658275771`: @Composable RowScope.() -> Unit = {
    Text("Понятно")
  }

  val `lambda$851321512`: @Composable () -> Unit = {
    NavigationRow(title = "Политика конфиденциальности")
  }
}
