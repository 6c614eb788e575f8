/*
 * Draws a full-screen form where the user sets a one-rep-max weight in kilograms, then either
 * confirms or postpones. The screen keeps no state of its own. Every value it shows comes from the
 * caller, and every user action goes back out through a callback. The weight stepper reports new
 * values through onEnteredOneRepMaxChange. The two buttons at the bottom call onCreate and
 * onLater, and both are locked while isSubmitting is true.
 */
package com.renrerel.aigym.feature.programcreation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.program.ui.ProgramWeightStepper

import java.math.BigDecimal

/**
 * Private palette shared by the screen and its secondary button, so changing one value restyles
 * both.
 */
private val ProgramCreationBackground = Color(0xFF0A0A0B)
private val ProgramCreationText = Color(0xFFF4F3F1)
private val ProgramCreationGreen = Color(0xFF6BE39A)

/**
 * The two flags gate different things: inputsEnabled only reaches the stepper, and isSubmitting
 * only reaches the spinner and the buttons. The caller has to set both if everything should lock
 * during a request.
 */
@Composable
fun ProgramCreationScreen(
    enteredOneRepMaxKg: BigDecimal,
    plateStepKg: BigDecimal,
    inputsEnabled: Boolean,
    isSubmitting: Boolean,
    error: String?,
    actionTitle: String,
    onEnteredOneRepMaxChange: (BigDecimal) -> Unit,
    onCreate: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(ProgramCreationBackground)
                .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "ПРОГРАММА",
            color = ProgramCreationText.copy(alpha = 0.45f),
            style =
                aiGymTypography.bodyMedium.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Monospace,
                ),
        )
        Text(
            text = "Настроить программу",
            modifier = Modifier.padding(top = 20.dp),
            color = ProgramCreationText,
            style =
                aiGymTypography.titleLarge.copy(
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 34.sp,
                ),
        )
        Text(
            text = "Укажите текущий максимум на 1 повтор. Сервер использует его для создания программы.",
            modifier = Modifier.padding(top = 20.dp),
            color = ProgramCreationText.copy(alpha = 0.60f),
            style =
                aiGymTypography.bodyLarge.copy(
                    fontSize = 17.sp,
                    lineHeight = 22.sp,
                ),
        )
        // The 20 to 300 kg bounds are fixed here, while the step size comes from the caller.
        ProgramWeightStepper(
            weightKg = enteredOneRepMaxKg,
            minimumKg = BigDecimal(20),
            maximumKg = BigDecimal(300),
            stepKg = plateStepKg,
            enabled = inputsEnabled,
            onWeightChange = onEnteredOneRepMaxChange,
            modifier = Modifier.padding(top = 20.dp),
        )

        // The error line takes no space at all when error is null, so the stepper and spacer move
        // up.
        if (error != null) {
            Text(
                text = error,
                modifier = Modifier.padding(top = 12.dp),
                color = Color(0xFFF2603E),
                style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp),
            )
        }

        // The weighted spacer takes up all leftover height in the full-size Column, which pins the
        // spinner and buttons to the bottom of the screen.
        Spacer(modifier = Modifier.weight(1f))

        // The spinner sits above the primary button and exists only during submission, so the
        // buttons shift down by its height plus padding while it shows.
        if (isSubmitting) {
            CircularProgressIndicator(
                modifier =
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 12.dp),
                color = ProgramCreationGreen,
                strokeWidth = 2.dp,
            )
        }

        // Enabled state ignores inputsEnabled, so "create" stays tappable even when the stepper is
        // disabled, as long as nothing is submitting.
        ProgramCreationPrimaryButton(
            title = actionTitle,
            enabled = !isSubmitting,
            onClick = onCreate,
        )
        ProgramCreationSecondaryButton(
            title = "Позже",
            enabled = !isSubmitting,
            onClick = onLater,
            modifier = Modifier.padding(top = 20.dp),
        )
    }
}

/**
 * Wraps the shared ActionButton only to attach the "program_creation.create" test tag.
 */
@Composable
private fun ProgramCreationPrimaryButton(
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    ActionButton(
        title = title,
        onClick = onClick,
        modifier = Modifier.testTag("program_creation.create"),
        enabled = enabled,
    )
}

/**
 * A plain text button built from a Box, so its look, its click handling and its accessibility are
 * all set up by hand below.
 */
@Composable
private fun ProgramCreationSecondaryButton(
    title: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(44.dp)
                .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
                .testTag("program_creation.later")
                .semantics(mergeDescendants = false) {
                    role = Role.Button
                    contentDescription = title
                },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = ProgramCreationText.copy(alpha = if (enabled) 0.48f else 0.25f),
            style =
                aiGymTypography.bodyMedium.copy(
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                ),
        )
    }
}
