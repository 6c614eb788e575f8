/*
 * Connects a GoalStore to GoalSelectionScreen for one scope. It configures the store, starts a
 * load when needed, and reads the goal list, current goal and failure only from store states whose
 * scope matches. It also keeps a local selection. When the loaded list excludes the selection, the
 * selection falls back to the preselected goal, then to the current goal. A failed submit puts
 * back the goal from the failed request. Submit, confirm-navigation and retry launch store calls
 * in the composition's coroutine scope; Completed calls onCompleted, Unchanged calls onClose, and
 * every other result does nothing.
 */
package com.renrerel.aigym.feature.goal.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.renrerel.aigym.feature.goal.Goal
import com.renrerel.aigym.feature.goal.GoalLoad
import com.renrerel.aigym.feature.goal.GoalStore
import kotlinx.coroutines.launch

@Composable
fun GoalRouteHost(
  store: GoalStore,
  scope: GoalStore.Scope,
  preselectedGoal: Goal?,
  onClose: () -> Unit,
  onCompleted: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val capturedScope = remember(scope) { scope }
  val coroutineScope = rememberCoroutineScope()
  val state by store.state.collectAsState()
  // The selection is reset only when the scope changes; a new preselectedGoal does not reset it
  // here but feeds the effect below.
  var selectedGoal by remember(capturedScope) { mutableStateOf(preselectedGoal) }

  LaunchedEffect(capturedScope) {
    store.configure(capturedScope)
    // Load only when nothing is loaded yet or a load for another scope is running.
    when (val current = store.state.value) {
      // A Loading state for this same scope is left running instead of starting a second load;
      // Ready, Submitting, Failed and LoadFailed states, for any scope, start no load here.
      GoalStore.State.Idle -> store.load(capturedScope)
      is GoalStore.State.Loading -> if (current.scope != capturedScope) store.load(capturedScope)
      else -> Unit
    }
  }

  // Null while Idle or while the store's state belongs to another scope, so the screen shows no
  // options then.
  val goalData = state.goalDataFor(capturedScope)
  LaunchedEffect(goalData, preselectedGoal) {
    val supportedGoals = goalData?.supportedGoals.orEmpty()
    // Acts only once a non-empty list is known and does not contain the selection. For example,
    // with no selection, list [STRENGTH, HYPERTROPHY] and preselected HYPERTROPHY, the selection
    // becomes HYPERTROPHY. An empty list leaves the selection untouched.
    if (supportedGoals.isNotEmpty() && selectedGoal !in supportedGoals) {
      selectedGoal = when {
        preselectedGoal != null && preselectedGoal in supportedGoals -> preselectedGoal
        // If the current goal is null or unsupported, the selection is cleared to null.
        goalData?.currentGoal in supportedGoals -> goalData?.currentGoal
        else -> null
      }
    }
  }

  LaunchedEffect(state) {
    val failure = state as? GoalStore.State.Failed
    // Keyed on the whole state, so each new Failed state for this scope restores the goal from its
    // failed request.
    if (failure?.scope == capturedScope) selectedGoal = failure.request.goal
  }

  GoalSelectionScreen(
    options = goalData?.supportedGoals.orEmpty().map {
      GoalSelectionOption(it.name, it.title())
    },
    currentGoalName = goalData?.currentGoal?.name,
    currentGoalTitle = goalData?.currentGoal?.title(),
    selectedGoalName = selectedGoal?.name,
    busy = state is GoalStore.State.Loading || state is GoalStore.State.Submitting,
    failure = state.failureFor(capturedScope),
    loadFailed = state.let { it is GoalStore.State.LoadFailed && it.scope == capturedScope },
    onSelectGoal = { name -> selectedGoal = goalData?.supportedGoals?.firstOrNull { it.name == name } },
    onSubmit = {
      val goal = selectedGoal
      if (goal != null) {
        // The coroutine belongs to the composition; if the host leaves composition first, it is
        // cancelled and no callback fires.
        coroutineScope.launch {
          when (store.submit(capturedScope, goal)) {
            GoalStore.Result.Completed -> onCompleted()
            GoalStore.Result.Unchanged -> onClose()
            // These results keep the screen open; a failure shows up through the store state
            // instead.
            GoalStore.Result.Failed, GoalStore.Result.Busy, GoalStore.Result.ScopeChanged -> Unit
          }
        }
      }
    },
    onBack = onClose,
    onConfirmNavigation = {
      val goal = selectedGoal
      if (goal != null) {
        coroutineScope.launch {
          when (store.submit(capturedScope, goal)) {
            GoalStore.Result.Completed -> onCompleted()
            GoalStore.Result.Unchanged -> onClose()
            GoalStore.Result.Failed, GoalStore.Result.Busy, GoalStore.Result.ScopeChanged -> Unit
          }
        }
      }
    },
    onDismissNavigation = {},
    onRetry = {
      coroutineScope.launch {
        // Retry takes no goal, so it works only from what the store kept for this scope.
        when (store.retry(capturedScope)) {
          GoalStore.Result.Completed -> onCompleted()
          GoalStore.Result.Unchanged -> onClose()
          GoalStore.Result.Failed, GoalStore.Result.Busy, GoalStore.Result.ScopeChanged -> Unit
        }
      }
    },
    onRefresh = { coroutineScope.launch { store.refreshAfterConflict(capturedScope) } },
    onCancelConflict = onClose,
    onRetryLoad = { coroutineScope.launch { store.load(capturedScope) } },
    modifier = modifier,
  )
}

/**
 * Loading and LoadFailed expose previous data, so the last list stays visible during a reload or
 * after a failed load.
 */
private fun GoalStore.State.goalDataFor(scope: GoalStore.Scope): GoalLoad? =
  when (this) {
    is GoalStore.State.Loading -> previous.takeIf { this.scope == scope }
    is GoalStore.State.Ready -> data.takeIf { this.scope == scope }
    is GoalStore.State.Submitting -> data.takeIf { this.scope == scope }
    is GoalStore.State.Failed -> data.takeIf { this.scope == scope }
    is GoalStore.State.LoadFailed -> previous.takeIf { this.scope == scope }
    GoalStore.State.Idle -> null
  }

private fun GoalStore.State.failureFor(scope: GoalStore.Scope): GoalSelectionFailure? =
  when (this) {
    is GoalStore.State.Failed ->
      if (this.scope == scope) {
        // Every kind other than RETRY is shown as Refresh.
        if (kind == GoalStore.FailureKind.RETRY) GoalSelectionFailure.Retry else GoalSelectionFailure.Refresh
      } else null
    else -> null
  }

/**
 * The when has no else branch, so each Goal constant must have a title listed here.
 */
private fun Goal.title(): String =
  when (this) {
    Goal.STRENGTH -> "Сила"
    Goal.HYPERTROPHY -> "Гипертрофия"
    Goal.STRENGTH_ENDURANCE -> "Силовая выносливость"
  }
