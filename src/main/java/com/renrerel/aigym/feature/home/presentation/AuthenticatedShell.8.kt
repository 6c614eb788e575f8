package com.renrerel.aigym.feature.home.presentation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.aiGymTypography

private fun overflowButtonLambda2(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun overflowButtonLambda44000(
    function: (AuthenticatedRoute) -> Unit,
    entry: HomeOverflowEntry,
    state: MutableState<Boolean>
): Unit {
    // The open flag is cleared before the callback runs, so the menu is already marked closed when
    // navigation starts, even if the callback throws.
    overflowButtonLambda2(state, false)
    function(entry.destination)
    return Unit
}

@Composable
private fun SoloTabBar(route: AuthenticatedRoute, onNavigate: (AuthenticatedRoute) -> Unit) {
    // 61dp of height minus 7dp of padding at the top and bottom leaves exactly 47dp, the height
    // each tab column uses.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(61.dp)
            .shadow(
                elevation = 6.dp,
                ambientColor = Color.Black.copy(alpha = .06f),
                spotColor = Color.Black.copy(alpha = .06f),
            )
            .background(Color.White)
            .padding(vertical = 7.dp)
            .testTag("solo.tabbar"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // Three fixed 100dp tabs make a 300dp strip centred in the row. A route outside these
        // three leaves no tab highlighted.
        listOf(
            Triple(AuthenticatedRoute.Summary, "Сводка", TabIcon.Summary),
            Triple(AuthenticatedRoute.Calendar, "Календарь", TabIcon.Calendar),
            Triple(AuthenticatedRoute.Profile, "Профиль", TabIcon.Profile),
        ).forEach { (item, label, icon) ->
            Column(
                modifier = Modifier
                    .width(100.dp)
                    .height(47.dp)
                    .offset(y = 6.dp)
                    .clickable { onNavigate(item) }
                    .semantics {
                        // Clicking the tab that is already selected still calls onNavigate.
                        role = Role.Tab
                        contentDescription = label
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A 23dp icon, a 3dp spacer and a 10dp text line total 36dp. The 6dp offset moves
                // drawing but not layout.
                TabVectorIcon(icon, route == item, Modifier.size(23.dp))
                Spacer(Modifier.height(3.dp))
                Text(
                    text = label,
                    color = if (route == item) Color.Black else Color.Gray,
                    style = aiGymTypography.bodyMedium.copy(
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 10.sp,
                    ),
                )
            }
        }
    }
}
