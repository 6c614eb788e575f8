/*
 * Renders the profile settings screen: a header with edit controls, a body chosen by the store's
 * load and save state, and account actions for logout and deletion. ProfileScreen owns the edit
 * mode, the discard prompt and the deletion holder. It reads state and draft from ProfileStore's
 * flows and writes back through updateDraft, save, discardDraft and load. ProfileContent picks
 * loading rows, a load error, or EditorContent, which shows save or validation errors above the
 * editable rows. Closing an edit with unsaved changes goes through DiscardConfirmation, and a save
 * leaves edit mode only when the store ends in Ready.
 */
package com.renrerel.aigym.feature.settings.profile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.renrerel.aigym.core.design.AiGymColors
import com.renrerel.aigym.core.design.aiGymTypography
import com.renrerel.aigym.feature.settings.profile.ProfileStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(
    store: ProfileStore,
    email: String?,
    currentGoalTitle: String?,
    isDemoMode: Boolean,
    onConfirmLogout: () -> Unit,
    onConfirmDeleteAccount: suspend () -> String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // State decides the branch and which errors appear, while the separately collected draft holds
    // the values the rows show and edit.
    val state by store.state.collectAsState()
    val draft by store.draft.collectAsState()
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val nameFocusRequester = remember { FocusRequester() }
    // Edit mode lives only in this composable, not in the store, so it starts off again whenever
    // ProfileScreen re-enters composition.
    var editing by remember { mutableStateOf(false) }
    var showDiscardPrompt by remember { mutableStateOf(false) }
    // Held here, so a change of ProfileContent's branch (such as Loading to Ready) neither cancels a
    // running deletion nor loses its outcome.
    val deletion = remember(scope) { AccountDeletion(scope) }
    val isSaving = state == ProfileStore.State.Saving

    // Reverts the draft through the store, then leaves edit mode and drops focus from the name
    // field, so no field stays focused once the rows stop being editable.
    fun discardEdits() {
        store.discardDraft()
        editing = false
        focusManager.clearFocus()
    }

    // Ignored while saving, so a back press or Cancel cannot drop edits mid-save. A dirty draft
    // opens the prompt instead of being discarded; a clean one closes at once.
    fun requestCloseEditing() {
        if (isSaving) return
        if (store.isDirty()) {
            showDiscardPrompt = true
        } else {
            discardEdits()
        }
    }

    fun beginEditing() {
        editing = true
    }

    // The store's current value is read after save returns, rather than the collected state, which
    // would only update on the next recomposition. Any other outcome, such as Failed, keeps edit
    // mode and focus so the user can correct the values.
    suspend fun saveAndCloseEditing() {
        store.save()
        if (store.state.value == ProfileStore.State.Ready) {
            editing = false
            focusManager.clearFocus()
        }
    }

    // Keyed on editing, so focus moves to the name field each time edit mode turns on. Turning it
    // off does nothing here, because discardEdits and saveAndCloseEditing clear focus themselves.
    LaunchedEffect(editing) {
        if (editing) {
            nameFocusRequester.requestFocus()
        }
    }

    // While editing, the system back gesture only closes editing, possibly through the discard
    // prompt; it leaves the screen only when not editing.
    BackHandler {
        if (editing) {
            requestCloseEditing()
        } else {
            onBack()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        // The Edit control is shown while loading, though disabled, or once a snapshot exists. For
        // example, a Failed load with no snapshot hides it, and Saving keeps it visible but
        // disabled.
        ProfileHeader(
            isEditing = editing,
            canSave = store.canAttemptSave,
            showEdit = state == ProfileStore.State.Loading || store.profileSnapshot != null,
            isEditEnabled = state != ProfileStore.State.Loading &&
                store.profileSnapshot != null &&
                !isSaving,
            onBack = onBack,
            onCancel = ::requestCloseEditing,
            onEdit = ::beginEditing,
            onSave = { scope.launch { saveAndCloseEditing() } },
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            ProfileContent(
                store = store,
                state = state,
                draft = draft,
                editing = editing,
                isSaving = isSaving,
                currentGoalTitle = currentGoalTitle,
                email = email,
                isDemoMode = isDemoMode,
                onConfirmLogout = onConfirmLogout,
                onConfirmDeleteAccount = onConfirmDeleteAccount,
                deletion = deletion,
                nameFocusRequester = nameFocusRequester,
                onRetry = { scope.launch { store.load() } },
            )
        }
    }

    // Both Save and Discard close the prompt first. If the save then fails, edit mode stays on and
    // the error appears in the editor.
    if (showDiscardPrompt) {
        DiscardConfirmation(
            onSave = {
                showDiscardPrompt = false
                scope.launch { saveAndCloseEditing() }
            },
            onDiscard = {
                showDiscardPrompt = false
                discardEdits()
            },
            onDismiss = { showDiscardPrompt = false },
        )
    }
}

@Composable
private fun ProfileContent(
    store: ProfileStore,
    state: ProfileStore.State,
    draft: ProfileStore.Draft,
    editing: Boolean,
    isSaving: Boolean,
    currentGoalTitle: String?,
    email: String?,
    isDemoMode: Boolean,
    onConfirmLogout: () -> Unit,
    onConfirmDeleteAccount: suspend () -> String?,
    deletion: AccountDeletion,
    nameFocusRequester: FocusRequester,
    onRetry: () -> Unit,
) {
    // Idle and Loading share the placeholder rows, and the account actions stay available so
    // logout or deletion is not blocked by a pending load.
    when (state) {
        ProfileStore.State.Idle,
        ProfileStore.State.Loading,
        -> Column(modifier = Modifier.padding(top = 9.dp)) {
            ProfileLoadingRows()
            ProfileAccountActions(
                onConfirmLogout = onConfirmLogout,
                onConfirmDeleteAccount = onConfirmDeleteAccount,
                deletion = deletion,
                modifier = Modifier.padding(top = 24.dp, bottom = 32.dp),
            )
        }

        is ProfileStore.State.Failed -> {
            // Only a Remote failure of the Load operation replaces the editor. Remote save
            // failures, InvalidNumber and ClearingUnsupported fall through to EditorContent, where
            // they show above the still-editable draft.
            val remoteFailure = state.failure
            if (remoteFailure is ProfileStore.Failure.Remote &&
                remoteFailure.operation == ProfileStore.Operation.Load
            ) {
                // Retry is offered only when the service was unreachable.
                ProfileLoadError(
                    loadMessage(remoteFailure.reason),
                    if (remoteFailure.reason == ProfileStore.RemoteFailure.Unavailable) onRetry else null,
                )
                ProfileAccountActions(
                    onConfirmLogout = onConfirmLogout,
                    onConfirmDeleteAccount = onConfirmDeleteAccount,
                    deletion = deletion,
                    modifier = Modifier.padding(top = 24.dp, bottom = 32.dp),
                )
            } else {
                EditorContent(
                    store = store,
                    state = state,
                    draft = draft,
                    editing = editing,
                    isSaving = isSaving,
                    currentGoalTitle = currentGoalTitle,
                    email = email,
                    isDemoMode = isDemoMode,
                    onConfirmLogout = onConfirmLogout,
                    onConfirmDeleteAccount = onConfirmDeleteAccount,
                    deletion = deletion,
                    nameFocusRequester = nameFocusRequester,
                )
            }
        }

        // Saving keeps the editor on screen; isSaving is passed down so the rows can reflect the
        // save in progress.
        ProfileStore.State.Ready,
        ProfileStore.State.Saving,
        -> EditorContent(
            store = store,
            state = state,
            draft = draft,
            editing = editing,
            isSaving = isSaving,
            currentGoalTitle = currentGoalTitle,
            email = email,
            isDemoMode = isDemoMode,
            onConfirmLogout = onConfirmLogout,
            onConfirmDeleteAccount = onConfirmDeleteAccount,
            deletion = deletion,
            nameFocusRequester = nameFocusRequester,
        )
    }
}

@Composable
private fun EditorContent(
    store: ProfileStore,
    state: ProfileStore.State,
    draft: ProfileStore.Draft,
    editing: Boolean,
    isSaving: Boolean,
    currentGoalTitle: String?,
    email: String?,
    isDemoMode: Boolean,
    onConfirmLogout: () -> Unit,
    onConfirmDeleteAccount: suspend () -> String?,
    deletion: AccountDeletion,
    nameFocusRequester: FocusRequester,
) {
    // failure is null outside Failed. saveFailure is set only for a Remote Save failure, and
    // validationMessage only for the two field-level failures, so at most one of the banner and
    // the inline text appears.
    val failure = (state as? ProfileStore.State.Failed)?.failure
    val saveFailure = (failure as? ProfileStore.Failure.Remote)
        ?.takeIf { it.operation == ProfileStore.Operation.Save }
    val validationMessage = validationMessage(failure)

    if (saveFailure != null) {
        ProfileSaveErrorBanner(message = saveMessage(saveFailure.reason))
    }

    if (validationMessage != null) {
        Text(
            text = validationMessage,
            modifier = Modifier.padding(start = 10.dp, top = 9.dp, end = 10.dp),
            color = AiGymColors.secondary,
            style = aiGymTypography.bodyMedium,
        )
    }

    // Each change copies the draft from this recomposition with one field replaced and hands the
    // whole draft to the store.
    ProfileRows(
        name = draft.fullName,
        height = draft.heightCm,
        weight = draft.weightKg,
        goalTitle = currentGoalTitle,
        email = if (isDemoMode) null else email,
        showsDemoCaption = isDemoMode,
        onNameChange = { fullName -> store.updateDraft(draft.copy(fullName = fullName)) },
        onHeightChange = { heightCm -> store.updateDraft(draft.copy(heightCm = heightCm)) },
        onWeightChange = { weightKg -> store.updateDraft(draft.copy(weightKg = weightKg)) },
        isEditing = editing,
        isSaving = isSaving,
        nameFocusRequester = nameFocusRequester,
        modifier = Modifier.padding(top = if (saveFailure != null) 20.dp else 9.dp),
    )
    ProfileAccountActions(
        onConfirmLogout = onConfirmLogout,
        onConfirmDeleteAccount = onConfirmDeleteAccount,
        deletion = deletion,
        modifier = Modifier.padding(top = 24.dp, bottom = 32.dp),
    )
}

@Composable
private fun ProfileAccountActions(
    onConfirmLogout: () -> Unit,
    onConfirmDeleteAccount: suspend () -> String?,
    deletion: AccountDeletion,
    modifier: Modifier,
) {
    // The dialogs' state belongs to the call site, so a switch of ProfileContent's branch closes
    // them. The deletion's progress, error and scope are the screen's.
    var isLogoutDialogOpen by remember { mutableStateOf(false) }
    var isDeleteDialogOpen by remember { mutableStateOf(false) }
    // Delegated to the holder's MutableStates, so these writes land in ProfileScreen's
    // AccountDeletion and outlive this call site.
    var isDeleteLoading by deletion.isLoading
    var deleteError by deletion.error
    // The screen's scope, not one remembered here, so a deletion launched from this branch is not
    // cancelled when ProfileContent switches branches.
    val scope = deletion.scope

    Column(modifier = modifier) {
        TextButton(
            onClick = { isLogoutDialogOpen = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isDeleteLoading,
        ) {
            Text("Выйти из аккаунта")
        }
        TextButton(
            onClick = { isDeleteDialogOpen = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isDeleteLoading,
        ) {
            Text(if (isDeleteLoading) "Удаляем…" else "Удалить аккаунт")
        }
    }

    if (isLogoutDialogOpen) {
        AlertDialog(
            onDismissRequest = { isLogoutDialogOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        isLogoutDialogOpen = false
                        onConfirmLogout()
                    },
                ) {
                    Text("Выйти")
                }
            },
            dismissButton = {
                TextButton(onClick = { isLogoutDialogOpen = false }) {
                    Text("Назад")
                }
            },
            title = { Text("Выйти из аккаунта?") },
            text = { Text("После выхода нужно будет снова войти по электронной почте и паролю.") },
        )
    }

    if (isDeleteDialogOpen) {
        AlertDialog(
            onDismissRequest = { isDeleteDialogOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        isDeleteDialogOpen = false
                        isDeleteLoading = true
                        scope.launch {
                            // A returned string becomes the error dialog's message and null leaves
                            // no dialog; a thrown exception is shown as a fixed message. Loading
                            // is reset after either outcome.
                            runCatching { onConfirmDeleteAccount() }
                                .onSuccess { error -> deleteError = error }
                                .onFailure {
                                    deleteError = "Не удалось удалить аккаунт. Попробуйте позже."
                                }
                            isDeleteLoading = false
                        }
                    },
                ) {
                    Text("Удалить")
                }
            },
            dismissButton = {
                TextButton(onClick = { isDeleteDialogOpen = false }) {
                    Text("Отмена")
                }
            },
            title = { Text("Удалить аккаунт?") },
            text = { Text("Профиль и все тренировки будут удалены. Действие нельзя отменить.") },
        )
    }

    // Shown whenever the holder's error is non-null, from whichever branch's actions are composed;
    // dismissing clears the error for all of them.
    deleteError?.let { message ->
        AlertDialog(
            onDismissRequest = { deleteError = null },
            confirmButton = {
                TextButton(onClick = { deleteError = null }) {
                    Text("Понятно")
                }
            },
            title = { Text("Не удалось удалить аккаунт") },
            text = { Text(message) },
        )
    }
}

/** A deletion's progress and error, and the screen's scope that it runs in. */
private class AccountDeletion(val scope: CoroutineScope) {
    /**
     * Kept as MutableState objects, not plain values, so ProfileAccountActions can delegate reads
     * and writes to them and recompose on change.
     */
    val isLoading = mutableStateOf(false)
    val error = mutableStateOf<String?>(null)
}

@Composable
private fun DiscardConfirmation(
    onSave: () -> Unit,
    onDiscard: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Three choices: save, discard, or dismiss, which only closes the prompt and keeps editing
    // with the draft intact.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onSave) {
                Text("Сохранить")
            }
        },
        dismissButton = {
            TextButton(onClick = onDiscard) {
                Text("Отменить изменения")
            }
            TextButton(onClick = onDismiss) {
                Text("Вернуться")
            }
        },
        title = { Text("Сохранить изменения?") },
        text = { Text("Если выйти сейчас, введённые данные не сохранятся.") },
    )
}

/**
 * Exhaustive over RemoteFailure, so adding a case to it will not compile until a load message is
 * given here.
 */
private fun loadMessage(reason: ProfileStore.RemoteFailure): String = when (reason) {
    ProfileStore.RemoteFailure.Unavailable ->
        "Сервис временно недоступен. Проверьте подключение и попробуйте ещё раз."
    ProfileStore.RemoteFailure.Rejected ->
        "Сервис не смог принять запрос данных. Повторите позже."
}

/**
 * The Unavailable text tells the user the entered values stay on screen, since a failed save keeps
 * edit mode and the draft.
 */
private fun saveMessage(reason: ProfileStore.RemoteFailure): String = when (reason) {
    ProfileStore.RemoteFailure.Unavailable ->
        "Сервис временно недоступен. Проверьте подключение и сохраните ещё раз. Введённые данные остались на экране."
    ProfileStore.RemoteFailure.Rejected ->
        "Сервис не принял изменения. Проверьте значения и измените их перед повторной отправкой."
}

/**
 * Maps only the two field-level failures to text; Remote failures and null give null, and the save
 * banner covers Remote ones.
 */
private fun validationMessage(failure: ProfileStore.Failure?): String? = when (failure) {
    is ProfileStore.Failure.InvalidNumber ->
        "Введите корректное значение: ${fieldTitle(failure.field)}."
    is ProfileStore.Failure.ClearingUnsupported ->
        "Нельзя очистить поле «${fieldTitle(failure.field)}» — сохраните текущее значение или укажите новое."
    else -> null
}

/**
 * Supplies the field names used inside both validation messages.
 */
private fun fieldTitle(field: ProfileStore.Field): String = when (field) {
    ProfileStore.Field.FullName -> "Имя"
    ProfileStore.Field.HeightCm -> "Рост"
    ProfileStore.Field.WeightKg -> "Вес"
}
