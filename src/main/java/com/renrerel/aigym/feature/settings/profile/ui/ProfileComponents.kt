/*
 * Compose pieces for a profile settings screen: a header bar whose actions switch between viewing
 * and editing, a form of name, height, weight, goal and email cards, a skeleton shown while
 * loading, and views for a failed load and a failed save. The caller owns all state. These
 * composables only render the strings and flags passed in and report edits and taps through
 * callbacks. ProfileRows splits the form into three cards, and each row picks either an editable
 * PlainTextEditor or read-only text from the editing flag, while the saving flag disables the
 * editors. ProfileLoadingRows repeats the same card grouping and 37dp row height so the skeleton
 * matches the real form's layout.
 */
package com.renrerel.aigym.feature.settings.profile.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrerel.aigym.core.design.ActionButton
import com.renrerel.aigym.core.design.AiGymColors
import com.renrerel.aigym.core.design.aiGymTypography

/**
 * Divider colours the 1dp separators drawn by ProfileDivider, and Placeholder also tints header
 * actions that cannot be tapped.
 */
private val Divider = Color(0xFFDCDCDC)
private val Placeholder = Color(0xFFA1A1A1)

/**
 * The title is centred by the Box, and the full-width Row is drawn over it so the weighted Spacer
 * pushes the two actions to the edges. When editing, the left slot is cancel and the right slot is
 * save. Otherwise the left slot is the back chevron and the right slot is edit, shown only when
 * showEdit is true, so showEdit has no effect while editing.
 */
@Composable
fun ProfileHeader(
    isEditing: Boolean,
    canSave: Boolean,
    showEdit: Boolean,
    isEditEnabled: Boolean,
    onBack: () -> Unit,
    onCancel: () -> Unit,
    onEdit: () -> Unit,
    onSave: () -> Unit,
) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(50.dp), contentAlignment = Alignment.Center) {
        Text("Личные данные", color = AiGymColors.ink, style = aiGymTypography.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The Text arguments here are positional: text, then modifier, then colour.
            if (isEditing) Text("Отмена", Modifier.clickable(onClick = onCancel), AiGymColors.accent, style = aiGymTypography.bodyLarge.copy(fontSize = 17.sp))
            else BackChevron(onBack)
            Spacer(Modifier.weight(1f))
            // When canSave is false, no clickable modifier is attached, so taps do nothing and the
            // label takes the Placeholder colour. The edit action on the next line follows the
            // same pattern with isEditEnabled.
            if (isEditing) Text("Сохранить", Modifier.then(if (canSave) Modifier.clickable(onClick = onSave) else Modifier), if (canSave) AiGymColors.accent else Placeholder, style = aiGymTypography.titleMedium.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold))
            else if (showEdit) Text("Изменить", if (isEditEnabled) Modifier.clickable(onClick = onEdit) else Modifier, if (isEditEnabled) AiGymColors.accent else Placeholder, style = aiGymTypography.bodyLarge.copy(fontSize = 17.sp))
        }
    }
}

/**
 * The name, height and weight strings are echoed straight into controlled text fields, so the
 * caller must store each value its callback reports and pass it back, or typed text will not
 * appear. nameFocusRequester is attached only to the name editor, so the caller can request focus
 * on that field.
 */
@Composable
fun ProfileRows(
    isEditing: Boolean,
    isSaving: Boolean,
    name: String,
    height: String,
    weight: String,
    goalTitle: String?,
    email: String?,
    showsDemoCaption: Boolean,
    nameFocusRequester: FocusRequester,
    onNameChange: (String) -> Unit,
    onHeightChange: (String) -> Unit,
    onWeightChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(20.dp)) {
        NameRow(isEditing, isSaving, name, nameFocusRequester, onNameChange)
        MeasurementAndGoal(isEditing, isSaving, height, weight, goalTitle, onHeightChange, onWeightChange)
        EmailAndDemo(isEditing, email, showsDemoCaption)
    }
}

/**
 * A blank name, whether empty or only spaces, shows a dash in view mode. The editor is disabled
 * while saving, and its Done key clears focus.
 */
@Composable
private fun NameRow(editing: Boolean, saving: Boolean, name: String, focus: FocusRequester, onChange: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 37.dp).background(AiGymColors.card, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label("Имя")
        Spacer(Modifier.width(12.dp))
        if (editing) PlainTextEditor(
            value = name,
            onValueChange = onChange,
            focusRequester = focus,
            enabled = !saving,
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Done,
            modifier = Modifier.weight(1f),
        ) else Text(name.ifBlank { "—" }, Modifier.weight(1f), AiGymColors.ink, textAlign = TextAlign.End, maxLines = 1, style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Height and weight can be edited, but the goal is always read-only, with null shown as a dash.
 * The hint under the card appears only while editing.
 */
@Composable
private fun MeasurementAndGoal(
    editing: Boolean,
    saving: Boolean,
    height: String,
    weight: String,
    goal: String?,
    onHeight: (String) -> Unit,
    onWeight: (String) -> Unit,
) {
    Column {
        Column(Modifier.fillMaxWidth().background(AiGymColors.card, RoundedCornerShape(10.dp)).padding(vertical = 9.dp)) {
            MeasurementRow("Рост", height, "см", editing, saving, onHeight)
            ProfileDivider()
            MeasurementRow("Вес", weight, "кг", editing, saving, onWeight)
            ProfileDivider()
            // strongSecondary makes the goal value lighter and less bold only while editing, so it
            // stands apart from the editable rows above it.
            ReadOnlyRow("Цель", goal ?: "—", strongSecondary = true, editing = editing)
        }
        if (editing) Text("Цель задаётся при запуске программы.", Modifier.padding(start = 10.dp, top = 6.dp, end = 10.dp), AiGymColors.secondary, style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp, lineHeight = 16.sp))
    }
}

/**
 * In view mode the value and unit are joined with a space, so "180" with unit "см" renders as "180
 * см". A blank value shows a dash without the unit. While editing, the field is a fixed 120dp
 * editor with the unit drawn as separate text after it. The Decimal keyboard type only picks the
 * keyboard layout: every change is forwarded unfiltered, so the caller's callback must do any
 * validation.
 */
@Composable
private fun MeasurementRow(label: String, value: String, unit: String, editing: Boolean, saving: Boolean, onChange: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 37.dp).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        Label(label)
        Spacer(Modifier.weight(1f))
        if (editing) {
            // Although the IME action is Next, PlainTextEditor handles Next by clearing focus, so
            // focus does not move to the following field.
            PlainTextEditor(value, onChange, enabled = !saving, keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next, modifier = Modifier.width(120.dp))
            Text(unit, Modifier.padding(start = 4.dp), AiGymColors.secondary, style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp))
        } else Value(if (value.isBlank()) "—" else "$value $unit")
    }
}

/**
 * The value takes the remaining width, is right-aligned and may wrap to two lines. Colour and
 * weight change only when editing and strongSecondary are both true.
 */
@Composable
private fun ReadOnlyRow(label: String, value: String, strongSecondary: Boolean, editing: Boolean) {
    Row(Modifier.fillMaxWidth().heightIn(min = 37.dp).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        Label(label); Spacer(Modifier.width(12.dp))
        Text(value, Modifier.weight(1f), if (editing && strongSecondary) AiGymColors.secondary else AiGymColors.ink, textAlign = TextAlign.End, maxLines = 2, style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = if (editing && strongSecondary) FontWeight.Medium else FontWeight.SemiBold))
    }
}

/**
 * Email is never editable, and null shows a dash. The two captions are independent, so while
 * editing in demo mode both appear, stacked in this order.
 */
@Composable
private fun EmailAndDemo(editing: Boolean, email: String?, showsDemoCaption: Boolean) {
    Column {
        Row(Modifier.fillMaxWidth().heightIn(min = 37.dp).background(AiGymColors.card, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Label("Email"); Spacer(Modifier.width(12.dp))
            Text(email ?: "—", Modifier.weight(1f), AiGymColors.ink, textAlign = TextAlign.End, maxLines = 2, style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
        }
        if (editing) Caption("Email изменить нельзя.")
        if (showsDemoCaption) Caption("Демо")
    }
}

/**
 * A single-line, right-aligned BasicTextField with a dash placeholder. Both the Done and Next
 * keyboard actions just clear focus through the composition's focus manager. The focusRequester
 * default applies only to callers that do not need to focus the field themselves.
 */
@Composable
private fun PlainTextEditor(
    value: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester = FocusRequester(),
    enabled: Boolean,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    modifier: Modifier,
) {
    val focusManager = LocalFocusManager.current
    val textStyle = aiGymTypography.bodyMedium.copy(color = AiGymColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Normal, textAlign = TextAlign.End)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.focusRequester(focusRequester),
        enabled = enabled,
        textStyle = textStyle,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(
            onDone = { focusManager.clearFocus() },
            onNext = { focusManager.clearFocus() },
        ),
    ) { inner ->
        Box(contentAlignment = Alignment.CenterEnd) {
            // The placeholder is drawn before inner() in the same CenterEnd box, so the cursor and
            // text sit on top of it. isBlank means a value of only spaces, such as "  ", still
            // shows the dash underneath.
            if (value.isBlank()) Text("—", color = AiGymColors.secondary, style = aiGymTypography.bodyMedium)
            inner()
        }
    }
}

/**
 * Shared text styles keep labels, values and captions at the same sizes across every row.
 */
@Composable
private fun Label(text: String) = Text(text, color = AiGymColors.ink, style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp))
@Composable
private fun Value(text: String) = Text(text, color = AiGymColors.ink, textAlign = TextAlign.End, style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
@Composable
private fun Caption(text: String) = Text(text, Modifier.padding(start = 10.dp, top = 6.dp, end = 10.dp), AiGymColors.secondary, style = aiGymTypography.bodyMedium.copy(fontSize = 12.sp, lineHeight = 16.sp))
/**
 * The 20dp inset matches the rows' horizontal padding, so each divider lines up with the labels
 * rather than the card edges.
 */
@Composable
private fun ProfileDivider() = Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(1.dp).background(Divider))

/**
 * Each row has a short bar on the left and a longer bar on the right, like a label and a value.
 * The rows sit in a name card, a three-row card with dividers and an email card, the same
 * structure ProfileRows builds. Rows here use a fixed 37dp height, matching the real rows' minimum
 * height.
 */
@Composable
fun ProfileLoadingRows() {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Row(Modifier.fillMaxWidth().height(37.dp).background(AiGymColors.card, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) { LoadBar(48.dp); Spacer(Modifier.weight(1f)); LoadBar(72.dp) }
        Column(Modifier.fillMaxWidth().background(AiGymColors.card, RoundedCornerShape(10.dp)).padding(vertical = 9.dp)) {
            Row(Modifier.fillMaxWidth().height(37.dp).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) { LoadBar(48.dp); Spacer(Modifier.weight(1f)); LoadBar(72.dp) }
            ProfileDivider()
            Row(Modifier.fillMaxWidth().height(37.dp).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) { LoadBar(48.dp); Spacer(Modifier.weight(1f)); LoadBar(72.dp) }
            ProfileDivider()
            Row(Modifier.fillMaxWidth().height(37.dp).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) { LoadBar(48.dp); Spacer(Modifier.weight(1f)); LoadBar(72.dp) }
        }
        Row(Modifier.fillMaxWidth().height(37.dp).background(AiGymColors.card, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) { LoadBar(48.dp); Spacer(Modifier.weight(1f)); LoadBar(72.dp) }
    }
}

/**
 * A 14dp bar with 3dp rounded corners, drawn at 68% alpha over the card background.
 */
@Composable
private fun LoadBar(width: Dp) = Box(Modifier.width(width).height(14.dp).background(Color(0xFFFFFFFF).copy(alpha = 0.68f), RoundedCornerShape(3.dp)))

/**
 * The retry button is shown only when onRetry is non-null, so passing null leaves just the heading
 * and message.
 */
@Composable
fun ProfileLoadError(message: String, onRetry: (() -> Unit)?) {
    Column(Modifier.padding(top = 9.dp)) {
        Text("Не удалось загрузить данные", color = AiGymColors.ink, style = aiGymTypography.titleMedium.copy(fontSize = 17.sp))
        Text(message, Modifier.padding(top = 6.dp), AiGymColors.secondary, style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 17.sp))
        if (onRetry != null) ActionButton("Повторить", onRetry, modifier = Modifier.padding(top = 18.dp))
    }
}

/**
 * The first padding is applied before the background, so the 9dp top gap falls outside the card.
 * The 12dp padding after it sits inside. The icon stays top-aligned next to a fixed heading and
 * the caller's message.
 */
@Composable
fun ProfileSaveErrorBanner(message: String) {
    Row(
        Modifier.fillMaxWidth().padding(top = 9.dp).background(AiGymColors.card, RoundedCornerShape(10.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ErrorCircleIcon()
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "Изменения не сохранены",
                color = AiGymColors.ink,
                style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
            Text(
                message,
                color = AiGymColors.ink,
                style = aiGymTypography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 17.sp),
            )
        }
    }
}

/**
 * The Canvas has no text of its own, so the semantics block gives screen readers a Button role and
 * a description. The 44dp size is also the tap area.
 */
@Composable
private fun BackChevron(onClick: () -> Unit) = Canvas(
    Modifier
        .size(44.dp)
        .semantics(mergeDescendants = false) {
            role = Role.Button
            contentDescription = "Назад"
        }
        .clickable(onClick = onClick),
) {
    // Two 1.5dp round-capped strokes meet at x = 1dp on the vertical centre, with arms reaching x
    // = 8.5dp, 7.5dp above and below. In the 44dp box, cy is 22dp, so the points are (8.5, 14.5),
    // (1, 22) and (8.5, 29.5) in dp.
    val cy = size.height / 2
    val s = 1.5.dp.toPx()
    drawLine(AiGymColors.ink, Offset(8.5.dp.toPx(), cy - 7.5.dp.toPx()), Offset(1.dp.toPx(), cy), s, StrokeCap.Round)
    drawLine(AiGymColors.ink, Offset(1.dp.toPx(), cy), Offset(8.5.dp.toPx(), cy + 7.5.dp.toPx()), s, StrokeCap.Round)
}

/**
 * The ring's radius is half the size minus half the stroke, 9 − 0.75 = 8.25dp, so the stroke stays
 * inside the 18dp bounds. The bar runs from 29% to 58% of the height, about 5.2dp to 10.4dp, and
 * the dot sits at 72%, about 13dp, with a radius of 0.75dp.
 */
@Composable
private fun ErrorCircleIcon() = Canvas(Modifier.size(18.dp)) {
    val center = Offset(size.width / 2, size.height / 2)
    val s = 1.5.dp.toPx()
    drawCircle(AiGymColors.ink, radius = size.minDimension / 2 - s / 2, center = center, style = Stroke(width = s))
    drawLine(AiGymColors.ink, Offset(center.x, size.height * 0.29f), Offset(center.x, size.height * 0.58f), s)
    drawCircle(AiGymColors.ink, radius = s / 2, center = Offset(center.x, size.height * 0.72f))
}
