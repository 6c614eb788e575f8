package com.renrerel.aigym.feature.home.presentation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renrerel.aigym.core.design.aiGymTypography

// Overflow menu button: its open state, the ellipsis summary control and the section menu.
@Composable
private fun OverflowButton(onNavigate: (AuthenticatedRoute) -> Unit) {
    // Plain remember, not rememberSaveable, so the open state resets to closed after a
    // configuration change.
    val expanded = remember { mutableStateOf(false) }
    // Back is intercepted only while the menu is open, so it closes the menu first; when closed,
    // back goes to the outer handlers as usual.
    BackHandler(enabled = expanded.isOverflowOpen()) { expanded.setOverflowOpen(false) }
    // Button and menu share the top-end anchor and the same 130dp end inset, so the menu lines up
    // under the button.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
        Box(
            modifier = Modifier
                .padding(top = 16.dp, end = 130.dp)
                .size(28.dp)
                .clickable { expanded.setOverflowOpen(!expanded.isOverflowOpen()) }
                .testTag("summary.overflow")
                .semantics { role = Role.Button; contentDescription = "Разделы" },
            contentAlignment = Alignment.Center
        ) {
            EllipsisIcon()
        }
        if (expanded.isOverflowOpen()) {
            // Top inset 48dp is the button's 16dp top plus its 28dp size, leaving a 4dp gap; drawn
            // after the button, so it sits above it.
            Column(
                modifier = Modifier
                    .padding(top = 48.dp, end = 130.dp)
                    .width(176.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .semantics { contentDescription = "Меню разделов" }
            ) {
                // Rows appear in the policy's list order; each row's tag uses the entry
                // identifier.
                HomeNavigationPolicy.overflowEntries.forEach { entry ->
                    Text(
                        text = entry.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onNavigate.onOverflowEntryClick(entry, expanded) }
                            .padding(horizontal = 16.dp, vertical = 13.dp)
                            .testTag("summary.menu.${entry.identifier}"),
                        color = Color.Black,
                        style = aiGymTypography.bodyMedium
                    )
                }
            }
        }
    }
}

private fun MutableState<Boolean>.isOverflowOpen() = value

private fun MutableState<Boolean>.setOverflowOpen(open: Boolean) { value = open }
