/*
 * Draws a stateless Compose login screen from a LoginUiState and hands every user action back
 * through the callbacks the caller supplies. The only state kept here is whether the options menu
 * is open. The layout is one scrolling column at least as tall as the viewport. SpaceBetween pins
 * the form to the top and the submit and options block to the bottom, and the content scrolls once
 * it grows taller than the screen. While state.isLoading is true, the fields and menu are disabled
 * and the submit button is swapped for a non-clickable loading row. The helper composables share
 * the two status colours and the style functions at the end.
 */
package com.renrerel.aigym.feature.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.AiGymColors
import com.renrerel.aigym.core.design.aiGymTypography

/**
 * Shared error tint, used at full strength for the email error text, at 60% alpha for field
 * borders and at 10% alpha as the background of error banners.
 */
internal val LoginError = Color(0xFFF2603E)
/**
 * Tint for every banner whose kind is not Error.
 */
private val LoginSuccess = Color(0xFF6BE39A)

@Composable
fun LoginScreen(
    state: LoginUiState,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onCreateAccount: () -> Unit,
    onDemo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember rather than in LoginUiState, so it resets to closed whenever the screen
    // leaves composition or is recreated on a configuration change.
    var menuExpanded by remember { mutableStateOf(false) }
    // Only checks that both fields are non-empty, so an email like "a" with password "x" still
    // enables the button; format problems are shown through state.emailFormatError but do not
    // block submission here.
    val canSubmit =
        state.email.isNotEmpty() &&
            state.password.isNotEmpty()

    // imePadding shrinks the available area while the keyboard is shown, so maxHeight below is the
    // height left above the keyboard.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .imePadding(),
    ) {
        // heightIn comes after verticalScroll, so the column is measured with an unbounded maximum
        // but a minimum of the visible height; this lets SpaceBetween push the action block to the
        // bottom on tall screens while still allowing scrolling on short ones.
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
                Text(
                    text = "Введите данные",
                    modifier = Modifier.padding(top = 24.dp),
                    style = loginHeadingStyle(),
                    color = Color.Black,
                )
                // The network error banner sits above the fields, unlike the message banner, which
                // sits below them.
                state.networkError?.let { networkError ->
                    LoginBanner(
                        message = networkError,
                        kind = LoginMessageKind.Error,
                        modifier = Modifier
                            .padding(top = 20.dp)
                            .testTag("auth.login.network_error"),
                    )
                }
                // The gap above the fields tightens from 22dp to 16dp when the network banner
                // already adds its own 20dp top padding.
                Column(
                    modifier = Modifier.padding(
                        top = if (state.networkError != null) 16.dp else 22.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The red border follows state.emailFormatError only, and both fields lock
                    // while a request is in flight.
                    LoginTextField(
                        value = state.email,
                        placeholder = "Email",
                        onValueChange = onEmailChange,
                        isPassword = false,
                        hasError = state.emailFormatError != null,
                        enabled = !state.isLoading,
                        modifier = Modifier.testTag("auth.login.email"),
                    )
                    // The password field never shows an error border, because no password error is
                    // read from state.
                    LoginTextField(
                        value = state.password,
                        placeholder = "Пароль",
                        onValueChange = onPasswordChange,
                        isPassword = true,
                        hasError = false,
                        enabled = !state.isLoading,
                        modifier = Modifier.testTag("auth.login.password"),
                    )
                }
                // The error text goes below the whole field group, so it appears under the
                // password field even though it describes the email.
                state.emailFormatError?.let { emailError ->
                    Text(
                        text = emailError,
                        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                        style = aiGymTypography.bodyMedium.copy(fontSize = 13.5.sp),
                        color = LoginError,
                    )
                }
                // An Error-kind message is hidden while a network error banner is showing, so at
                // most one red banner appears; non-error messages always pass. The test tag then
                // follows the kind: Error gives "auth.login.error", and any other kind gives
                // "auth.login.registration_success".
                state.message
                    ?.takeIf { message ->
                        message.kind != LoginMessageKind.Error ||
                            state.networkError == null
                    }
                    ?.let { message ->
                        LoginBanner(
                            message = message.text,
                            kind = message.kind,
                            modifier = Modifier
                                .padding(top = 16.dp)
                                .testTag(
                                    if (message.kind == LoginMessageKind.Error)
                                        "auth.login.error"
                                    else
                                        "auth.login.registration_success",
                                ),
                        )
                    }
                // Keeps at least 24dp between the form and the action block when SpaceBetween has
                // no spare height to distribute.
                Spacer(Modifier.height(24.dp))
            }
            // Its own white background keeps this block opaque when it sits over scrolled content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The loading row has no click handler, so onSubmit cannot be triggered again
                // until isLoading turns false.
                if (state.isLoading) {
                    LoadingLoginButton()
                } else {
                    // Only the label changes on retry; the same onSubmit callback and the same
                    // enable rule apply.
                    LoginButton(
                        enabled = canSubmit,
                        label = if (state.shouldRetryLogin) "Повторить вход" else "Войти",
                        onClick = onSubmit,
                    )
                }
                // Disabled while loading; the expanded flag is passed down as-is, and
                // LoginOptionsMenu gates the menu on enabled.
                LoginOptionsMenu(
                    enabled = !state.isLoading,
                    expanded = menuExpanded,
                    onExpandedChange = { menuExpanded = it },
                    onCreateAccount = onCreateAccount,
                    onDemo = onDemo,
                )
            }
        }
    }
}

/**
 * Single-line field with a fixed 37dp height. Its keyboard type, IME action and masking are all
 * chosen by isPassword: an email field gets the Email keyboard and Next, and a password field gets
 * the Password keyboard, Done and masking.
 */
@Composable
internal fun LoginTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    isPassword: Boolean,
    hasError: Boolean = false,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The partial alpha softens the border against the card background.
    val errorBorder = LoginError.copy(alpha = 0.6f)

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .height(37.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(AiGymColors.card)
            .then(
                if (hasError) {
                    // The border is drawn after clip and background, so it follows the same 8dp
                    // rounded outline.
                    Modifier.border(1.5.dp, errorBorder, RoundedCornerShape(8.dp))
                } else {
                    Modifier
                },
            )
            .semantics(mergeDescendants = false) {
                // The placeholder becomes the accessibility label, so screen readers and tests can
                // still identify the field after text is typed and the visible placeholder
                // disappears.
                contentDescription = placeholder
            },
        enabled = enabled,
        textStyle = aiGymTypography.bodyMedium.copy(color = Color.Black),
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Email,
            imeAction = if (isPassword) ImeAction.Done else ImeAction.Next,
        ),
        visualTransformation = if (isPassword) {
            // Masks the displayed characters only; onValueChange still receives the real text.
            PasswordVisualTransformation()
        } else {
            VisualTransformation.None
        },
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn only for an empty value and shares the Box with
                // innerTextField, so the cursor shows over it.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        style = aiGymTypography.bodyMedium,
                        color = AiGymColors.secondary,
                    )
                }
                // Always composed, even when empty, so the field keeps its cursor and input
                // handling.
                innerTextField()
            }
        },
    )
}

/**
 * Rounded status banner made of a coloured dot and wrapping text, tinted by kind and exposed to
 * accessibility with the message text as its description.
 */
@Composable
internal fun LoginBanner(
    message: String,
    kind: LoginMessageKind,
    modifier: Modifier = Modifier,
) {
    // A two-way choice: Error gives the error tint, and every other kind gives the success tint.
    val color = if (kind == LoginMessageKind.Error) LoginError else LoginSuccess
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(color.copy(alpha = 0.1f))
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = message
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A 5dp top offset lines the 9dp dot up with the first line of 18sp text;
        // RoundedCornerShape(50) means 50 percent corners, which turns the square into a circle.
        Box(
            modifier = Modifier
                .padding(top = 5.dp)
                .size(9.dp)
                .clip(RoundedCornerShape(50))
                .background(color),
        )
        // weight(1f) gives the text the width left after the dot and spacing, so long messages
        // wrap instead of pushing the row wider.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            style = aiGymTypography.bodyMedium.copy(lineHeight = 18.sp),
            color = Color.Black.copy(alpha = 0.75f),
        )
    }
}

/**
 * Full-width pill button tagged "auth.login.submit". It switches to fixed grey colours when
 * disabled, with no padding around its label.
 */
@Composable
private fun LoginButton(
    enabled: Boolean,
    label: String,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .testTag("auth.login.submit"),
        enabled = enabled,
        shape = RoundedCornerShape(25.dp),
        contentPadding = PaddingValues(0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Black,
            contentColor = Color.White,
            disabledContainerColor = Color(0xFFD2D2D2),
            disabledContentColor = Color(0xFFB6B6B6),
        ),
    ) {
        Text(text = label, style = loginButtonStyle())
    }
}

/**
 * Matches LoginButton's 50dp height and 25dp corner radius, so swapping between the two does not
 * shift the layout.
 */
@Composable
private fun LoadingLoginButton() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(Color(0xFFE5E5E5))
            .testTag("auth.login.loading_button"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Spinner without a progress value, so it animates continuously until isLoading ends and
        // this row leaves composition.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = Color.Gray,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = "Входим…",
            style = aiGymTypography.bodyMedium.copy(
                fontWeight = FontWeight.SemiBold,
                fontSize = 16.sp,
            ),
            color = Color.Gray,
        )
    }
}

/**
 * Text link that opens an anchored dropdown with two actions; the surrounding Box makes the
 * DropdownMenu position itself relative to the link.
 */
@Composable
private fun LoginOptionsMenu(
    enabled: Boolean,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onCreateAccount: () -> Unit,
    onDemo: () -> Unit,
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Clicking only ever opens the menu, and closing is handled by the menu callbacks. The
        // ripple is suppressed with indication = null, and the text fades from 0.55 to 0.3 alpha
        // when disabled.
        Text(
            text = "Другие варианты",
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .wrapContentHeight(Alignment.CenterVertically)
                .clip(RoundedCornerShape(4.dp))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = enabled,
                    onClick = { onExpandedChange(true) },
                )
                .semantics(mergeDescendants = false) {
                    contentDescription = "Другие варианты"
                },
            style = aiGymTypography.bodyMedium.copy(
                fontWeight = FontWeight.Medium,
            ),
            textAlign = TextAlign.Center,
            color = Color.Black.copy(alpha = if (enabled) 0.55f else 0.3f),
        )
        // Gated on enabled as well as expanded: if loading starts while the menu is open, the menu
        // hides but the caller's flag stays true, so it reappears when loading ends unless it is
        // dismissed first.
        DropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { onExpandedChange(false) },
            containerColor = AiGymColors.card,
            tonalElevation = 0.dp,
        ) {
            // Each item closes the menu before running its callback, so the menu is already
            // collapsed if the callback navigates away.
            DropdownMenuItem(
                text = { Text("Создать аккаунт", style = aiGymTypography.bodyMedium) },
                onClick = {
                    onExpandedChange(false)
                    onCreateAccount()
                },
                modifier = Modifier.testTag("auth.login.create_account"),
            )
            DropdownMenuItem(
                text = { Text("Демо", style = aiGymTypography.bodyMedium) },
                onClick = {
                    onExpandedChange(false)
                    onDemo()
                },
                modifier = Modifier.testTag("auth.demo.login"),
            )
        }
    }
}

/**
 * Internal rather than private, so other auth screens can reuse the same heading size.
 */
internal fun loginHeadingStyle(): TextStyle =
    aiGymTypography.titleLarge.copy(
        fontSize = 26.sp,
        lineHeight = 31.sp,
    )

/**
 * Button label style: titleLarge narrowed to 18sp bold, with a 22sp line height.
 */
private fun loginButtonStyle(): TextStyle =
    aiGymTypography.titleLarge.copy(
        fontSize = 18.sp,
        lineHeight = 22.sp,
        fontWeight = FontWeight.Bold,
    )
