/*
 * Draws the registration form as a stateless composable. Every value comes from RegisterUiState,
 * and every edit, submit or back tap goes out through the caller's lambdas, so the only local
 * state is the scroll position. The form sits at the top of a scrolling column that is at least as
 * tall as the visible area, and SpaceBetween pushes the submit button to the bottom. While
 * isLoading is true the three fields are disabled and the button shows its loading state. An email
 * format message under the fields and a general error banner each appear only while their message
 * is non-null.
 */
package com.renrerel.aigym.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.BackChevron
import com.renrerel.aigym.core.design.aiGymTypography

@Composable
fun RegisterScreen(
    state: RegisterUiState,
    onEmailChanged: (String) -> Unit,
    onPasswordChanged: (String) -> Unit,
    onRegisterFieldChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // As on login, only emptiness gates the button; the format and match checks run on submit.
    val canSubmit =
        state.email.isNotEmpty() &&
            state.password.isNotEmpty() &&
            state.confirmPassword.isNotEmpty()

    // imePadding shrinks this box by the keyboard's inset, so the maxHeight read below is the
    // space left above the keyboard, and the bottom button moves up with it.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .imePadding(),
    ) {
        // heightIn(min = maxHeight) comes after verticalScroll, so a short form is stretched to
        // fill the visible height and SpaceBetween can pin the button to the bottom, while a
        // taller form just scrolls. Example: with 600dp visible and 400dp of content, the 200dp of
        // free space goes between the form block and the button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The auth.register.* test tags are how UI tests find these nodes, so renaming
                // them changes what those tests must look for.
                BackChevron(
                    onClick = onBack,
                    modifier = Modifier.testTag("auth.register.back"),
                )
                Text(
                    text = "Создайте аккаунт",
                    modifier = Modifier.padding(top = 8.dp),
                    style = loginHeadingStyle(),
                    color = Color.Black,
                )
                Column(
                    modifier = Modifier.padding(top = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Only the email field gets hasError, and it is tied to emailFormatError, so
                    // the outline and the message under the fields appear and disappear together.
                    LoginTextField(
                        value = state.email,
                        placeholder = "Email",
                        onValueChange = onEmailChanged,
                        isPassword = false,
                        hasError = state.emailFormatError != null,
                        enabled = !state.isLoading,
                        modifier = Modifier.testTag("auth.register.email"),
                    )
                    LoginTextField(
                        value = state.password,
                        placeholder = "Пароль",
                        onValueChange = onPasswordChanged,
                        isPassword = true,
                        enabled = !state.isLoading,
                        modifier = Modifier.testTag("auth.register.password"),
                    )
                    // The confirmation field shows state.confirmPassword but reports edits through
                    // onRegisterFieldChanged rather than a confirm-specific callback, so the
                    // caller must route that callback to the confirm value.
                    LoginTextField(
                        value = state.confirmPassword,
                        placeholder = "Повторите пароль",
                        onValueChange = onRegisterFieldChanged,
                        isPassword = true,
                        enabled = !state.isLoading,
                        modifier = Modifier.testTag("auth.register.confirm_password"),
                    )
                }
                state.emailFormatError?.let { emailError ->
                    Text(
                        text = emailError,
                        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                        style = aiGymTypography.bodyMedium.copy(fontSize = 13.5.sp),
                        color = LoginError,
                    )
                }
                // The general error appears as an error banner only while errorMessage is
                // non-null; it is independent of the email format message, so both can show at
                // once.
                state.errorMessage?.let { errorMessage ->
                    LoginBanner(
                        message = errorMessage,
                        kind = LoginMessageKind.Error,
                        modifier = Modifier
                            .padding(top = 16.dp)
                            .testTag("auth.register.error"),
                    )
                }
                // When the form is tall enough that SpaceBetween leaves no free space, this spacer
                // still keeps 24dp between the last form element and the button.
                Spacer(Modifier.height(24.dp))
            }
            // The button sits outside the padded inner column so SpaceBetween can place it last,
            // and it therefore applies its own 20dp side padding to line up with the form. enabled
            // follows canSubmit alone; isLoading is passed separately as loading.
            ActionButton(
                title = "Создать аккаунт",
                onClick = onSubmit,
                modifier = Modifier
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .testTag("auth.register.submit"),
                enabled = canSubmit,
                loading = state.isLoading,
            )
        }
    }
}
