/*
 * Holds small helpers for the program route: one-line readers that return the current value of a
 * Compose State, two writers that replace the value held in a MutableState, a public pass-through
 * that hands a solo session read and its stores to onProgramRouteSessionRead, and restart
 * functions for the completion, visual, failure, keep-awake, ready and route-host composables.
 * Each restart function takes its composable's own arguments plus a changed mask and a Composer,
 * and calls the composable again with bit 0 of the first mask set and the result passed through
 * updateChangedFlags. No helper here keeps state of its own; all state lives in the holders,
 * stores and scopes passed in.
 */
package com.renrerel.aigym.feature.program.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.renrerel.aigym.core.capture.PhysicalCaptureReadiness
import com.renrerel.aigym.feature.freeset.EquipmentResolveRead
import com.renrerel.aigym.feature.program.ProgramCompletionState
import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramExecutionStore
import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramState
import com.renrerel.aigym.feature.program.ProgramStore
import com.renrerel.aigym.feature.program.ProgramWeightStore
import com.renrerel.aigym.feature.program.SoloVbtSessionExecutionRead
import com.renrerel.aigym.feature.program.SoloVbtSessionSummaryRead
import com.renrerel.aigym.feature.sensors.SensorsControllerState
import com.renrerel.aigym.feature.sensors.SensorsScope
import com.renrerel.aigym.telemetry.LiveCaptureFeedbackSnapshot
import kotlinx.coroutines.CoroutineScope

// State readers and writers used by the real execution content and the visual screen.
private fun readLiveFeedback(state: State<LiveCaptureFeedbackSnapshot>): LiveCaptureFeedbackSnapshot = state.value

/**
 * Returns whatever the readiness holder holds at the moment of the call; reading State.value
 * inside a composition registers the read, so a later change to the holder can recompose the
 * reader.
 */
private fun readCaptureReadiness(state: State<PhysicalCaptureReadiness>): PhysicalCaptureReadiness = state.value

/**
 * Takes any State<Boolean>, so the caller decides which flag is being read; the value is returned
 * as is.
 */
private fun readFlag(state: State<Boolean>): Boolean = state.value

/**
 * Hands back the current sensors controller state as the holder stores it, with no mapping or
 * fallback.
 */
private fun readSensorsState(state: State<SensorsControllerState>): SensorsControllerState = state.value

/**
 * Replaces the held equipment read with the given one; whether writing a value equal to the
 * current one notifies readers depends on the equality policy the holder was created with.
 */
private fun writeEquipmentRead(state: MutableState<EquipmentResolveRead>, read: EquipmentResolveRead) {
    state.value = read
}

private fun writeVisualState(
    state: MutableState<ProgramExecutionVisualState>,
    visualState: ProgramExecutionVisualState,
) {
    // Overwrites the visual state wholesale with no merge against the previous value, so callers
    // must pass a complete ProgramExecutionVisualState built from whatever they want to keep.
    state.value = visualState
}

// Forwards a session read from the route host to its session handler.
fun invokeProgramRouteSessionRead(
    programStore: ProgramStore,
    programScope: ProgramScope,
    executionStore: ProgramExecutionStore,
    completionStore: ProgramCompletionStore,
    weightStore: ProgramWeightStore,
    coroutineScope: CoroutineScope,
    presentationHolder: ProgramRoutePresentationHolder,
    secondaryPresentationHolder: ProgramRoutePresentationHolder,
    read: SoloVbtSessionExecutionRead,
): Unit =
    onProgramRouteSessionRead(
        programStore,
        programScope,
        executionStore,
        completionStore,
        weightStore,
        coroutineScope,
        presentationHolder,
        secondaryPresentationHolder,
        read,
    )

// Restart callbacks: each re-invokes its composable with the caller's changed flags forced.
private fun completionContentRestart(
    state: ProgramCompletionState,
    scope: ProgramScope,
    store: ProgramCompletionStore,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onAction: (Any?, Any?) -> Unit,
    onTertiary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // Arguments go back in the order CompletionContent declares them, with the composer before the
    // mask; changed or 1 only sets bit 0, so a mask of 6 becomes 7 and a mask of 7 stays 7, and
    // updateChangedFlags then adjusts that value before the composable sees it.
    CompletionContent(
        state, scope, store, onPrimary, onSecondary, onAction, onTertiary, modifier, composer,
        updateChangedFlags(changed or 1),
    )
}

private fun completionPlanRestart1(
    read: SoloVbtSessionExecutionRead,
    flag: Boolean,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onAction: (Any?, Any?) -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // CompletionPlan takes no defaults mask, so only the updated changed mask follows the
    // composer; the read, the flag and the callbacks reach the re-run exactly as they were passed
    // to this function.
    CompletionPlan(read, flag, onPrimary, onSecondary, onAction, modifier, composer, updateChangedFlags(changed or 1))
}

private fun completionPlanRestart2(
    read: SoloVbtSessionExecutionRead,
    flag: Boolean,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onAction: (Any?, Any?) -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // Same call as completionPlanRestart1; editing one body without the other would make the two
    // restart paths of CompletionPlan pass different arguments.
    CompletionPlan(read, flag, onPrimary, onSecondary, onAction, modifier, composer, updateChangedFlags(changed or 1))
}

private fun completionSummaryContentRestart(
    read: SoloVbtSessionSummaryRead,
    flag: Boolean,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    onTertiary: () -> Unit,
    secondFlag: Boolean,
    label: String,
    onQuaternary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    defaults: Int,
    composer: Composer,
    ignored: Int,
) {
    // defaults is forwarded untouched, unlike changed; in Compose's convention a set bit in this
    // mask makes the callee use a parameter's default value instead of the one passed, so the
    // label or modifier given here can be replaced by its default on the re-run.
    CompletionSummaryContent(
        read, flag, onPrimary, onSecondary, onTertiary, secondFlag, label, onQuaternary, modifier, composer,
        updateChangedFlags(changed or 1), defaults,
    )
}

private fun programExecutionVisualScreenRestart1(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // onPrimary and onSecondary are both () -> Unit, so swapping them would still compile; their
    // order here must match the screen's declaration or the two actions would trade places.
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart2(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // A changed mask of 0 arrives as 1 after the or, so even a caller with no recorded parameter
    // information reaches the screen with bit 0 set.
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart3(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart4(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // Bits above bit 0 survive the or: a mask of binary 1010 becomes 1011, so whatever the upper
    // bits say about each parameter is kept for updateChangedFlags to process.
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart5(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart6(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart7(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // ProgramExecutionVisualScreen is called without a defaults mask, so every parameter, modifier
    // included, must be supplied here; no default is filled in on this path.
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart8(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart9(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart10(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // The composer passed in is forwarded as the composer the screen runs with; the re-run
    // composes into whatever composition that composer belongs to.
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart11(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart12(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart13(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // The visual state is passed by reference as received; if it should reflect newer data, the
    // caller must pass the newer value, since nothing here reads a State holder.
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart14(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart15(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart16(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // Applying the or twice gives the same mask, so calling this restart with an already updated
    // mask leaves bit 0 set and changes no other bit.
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart17(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programExecutionVisualScreenRestart18(
    state: ProgramExecutionVisualState,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // Any change to the screen's parameter list must be repeated in each visual screen restart
    // function, because each one spells out the full argument list by position.
    ProgramExecutionVisualScreen(state, onPrimary, onSecondary, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programFailureScreenRestart(
    failed: ProgramState.Failed,
    onRetry: () -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // The exact ProgramState.Failed instance is forwarded, so the failure screen and its retry
    // callback see the same failure value this function was given.
    ProgramFailureScreen(failed, onRetry, modifier, composer, updateChangedFlags(changed or 1))
}

private fun programKeepScreenAwakeRestart1(keepOn: Boolean, changed: Int, composer: Composer, ignored: Int) {
    // Only the Boolean and the mask travel; for example keepOn true with changed 4 reaches
    // ProgramKeepScreenAwake with a mask built from 5.
    ProgramKeepScreenAwake(keepOn, composer, updateChangedFlags(changed or 1))
}

private fun programKeepScreenAwakeRestart2(keepOn: Boolean, changed: Int, composer: Composer, ignored: Int) {
    // Same forwarding as programKeepScreenAwakeRestart1; both pass keepOn through without reading
    // any state.
    ProgramKeepScreenAwake(keepOn, composer, updateChangedFlags(changed or 1))
}

private fun programReadyScreenRestart1(
    ready: ProgramState.Ready,
    onPrimary: () -> Unit,
    onSelect: (Any?) -> Unit,
    onSecondary: () -> Unit,
    onTertiary: () -> Unit,
    onChange: (Any?) -> Unit,
    onProgress: (Any?) -> Unit,
    onAction: (Any?, Any?) -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // onSelect, onChange and onProgress all have type (Any?) -> Unit, so their positions must
    // match ProgramReadyScreen's declaration; a swap would route selections, changes or progress
    // to the wrong handler without a compile error.
    ProgramReadyScreen(
        ready, onPrimary, onSelect, onSecondary, onTertiary, onChange, onProgress, onAction, modifier,
        composer, updateChangedFlags(changed or 1),
    )
}

private fun programReadyScreenRestart2(
    ready: ProgramState.Ready,
    onPrimary: () -> Unit,
    onSelect: (Any?) -> Unit,
    onSecondary: () -> Unit,
    onTertiary: () -> Unit,
    onChange: (Any?) -> Unit,
    onProgress: (Any?) -> Unit,
    onAction: (Any?, Any?) -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // The ready state is passed as received, so the re-run renders that same Ready value rather
    // than reading the program store.
    ProgramReadyScreen(
        ready, onPrimary, onSelect, onSecondary, onTertiary, onChange, onProgress, onAction, modifier,
        composer, updateChangedFlags(changed or 1),
    )
}

private fun programReadyScreenRestart3(
    ready: ProgramState.Ready,
    onPrimary: () -> Unit,
    onSelect: (Any?) -> Unit,
    onSecondary: () -> Unit,
    onTertiary: () -> Unit,
    onChange: (Any?) -> Unit,
    onProgress: (Any?) -> Unit,
    onAction: (Any?, Any?) -> Unit,
    modifier: Modifier,
    changed: Int,
    composer: Composer,
    ignored: Int,
) {
    // The single changed mask suffices here because ProgramReadyScreen takes no second mask and no
    // defaults mask, unlike ProgramRouteHost.
    ProgramReadyScreen(
        ready, onPrimary, onSelect, onSecondary, onTertiary, onChange, onProgress, onAction, modifier,
        composer, updateChangedFlags(changed or 1),
    )
}

private fun programRouteHostRestart1(
    programStore: ProgramStore,
    executionStore: ProgramExecutionStore,
    completionStore: ProgramCompletionStore,
    weightStore: ProgramWeightStore,
    programScope: ProgramScope,
    sensorsScope: SensorsScope,
    onAction: (Any?, Any?) -> Unit,
    visualState: ProgramExecutionVisualState,
    presentationHolder: ProgramRoutePresentationHolder,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onSetWeight: (Any?) -> Unit,
    onSecondAction: (Any?, Any?) -> Unit,
    onSelect: (Any?) -> Unit,
    onChange: (Any?) -> Unit,
    onProgress: (Any?, Any?, Any?) -> Unit,
    restIndex: Int?,
    onBack: () -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    ignored: Int,
) {
    // Compose packs three bits per parameter after bit 0 into each Int mask, so ProgramRouteHost's
    // nineteen value parameters need two masks; only the first gets bit 0, so changed 0 and
    // changed1 0 arrive as 1 and 0 before updateChangedFlags runs on each.
    ProgramRouteHost(
        programStore, executionStore, completionStore, weightStore, programScope, sensorsScope, onAction,
        visualState, presentationHolder, onStart, onFinish, onSetWeight, onSecondAction, onSelect, onChange,
        onProgress, restIndex, onBack, modifier, composer,
        updateChangedFlags(changed or 1), updateChangedFlags(changed1), defaults,
    )
}

private fun programRouteHostRestart2(
    programStore: ProgramStore,
    executionStore: ProgramExecutionStore,
    completionStore: ProgramCompletionStore,
    weightStore: ProgramWeightStore,
    programScope: ProgramScope,
    sensorsScope: SensorsScope,
    onAction: (Any?, Any?) -> Unit,
    visualState: ProgramExecutionVisualState,
    presentationHolder: ProgramRoutePresentationHolder,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onSetWeight: (Any?) -> Unit,
    onSecondAction: (Any?, Any?) -> Unit,
    onSelect: (Any?) -> Unit,
    onChange: (Any?) -> Unit,
    onProgress: (Any?, Any?, Any?) -> Unit,
    restIndex: Int?,
    onBack: () -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    ignored: Int,
) {
    // defaults is passed through untouched, so a parameter the caller left to its default stays on
    // its default value in the re-run instead of taking the argument given here.
    ProgramRouteHost(
        programStore, executionStore, completionStore, weightStore, programScope, sensorsScope, onAction,
        visualState, presentationHolder, onStart, onFinish, onSetWeight, onSecondAction, onSelect, onChange,
        onProgress, restIndex, onBack, modifier, composer,
        updateChangedFlags(changed or 1), updateChangedFlags(changed1), defaults,
    )
}

private fun programRouteHostRestart3(
    programStore: ProgramStore,
    executionStore: ProgramExecutionStore,
    completionStore: ProgramCompletionStore,
    weightStore: ProgramWeightStore,
    programScope: ProgramScope,
    sensorsScope: SensorsScope,
    onAction: (Any?, Any?) -> Unit,
    visualState: ProgramExecutionVisualState,
    presentationHolder: ProgramRoutePresentationHolder,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onSetWeight: (Any?) -> Unit,
    onSecondAction: (Any?, Any?) -> Unit,
    onSelect: (Any?) -> Unit,
    onChange: (Any?) -> Unit,
    onProgress: (Any?, Any?, Any?) -> Unit,
    restIndex: Int?,
    onBack: () -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    ignored: Int,
) {
    // restIndex is forwarded including null; no value is substituted here, so a null from the
    // caller stays null unless the defaults mask marks that parameter for its default.
    ProgramRouteHost(
        programStore, executionStore, completionStore, weightStore, programScope, sensorsScope, onAction,
        visualState, presentationHolder, onStart, onFinish, onSetWeight, onSecondAction, onSelect, onChange,
        onProgress, restIndex, onBack, modifier, composer,
        updateChangedFlags(changed or 1), updateChangedFlags(changed1), defaults,
    )
}

private fun programRouteHostRestart4(
    programStore: ProgramStore,
    executionStore: ProgramExecutionStore,
    completionStore: ProgramCompletionStore,
    weightStore: ProgramWeightStore,
    programScope: ProgramScope,
    sensorsScope: SensorsScope,
    onAction: (Any?, Any?) -> Unit,
    visualState: ProgramExecutionVisualState,
    presentationHolder: ProgramRoutePresentationHolder,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onSetWeight: (Any?) -> Unit,
    onSecondAction: (Any?, Any?) -> Unit,
    onSelect: (Any?) -> Unit,
    onChange: (Any?) -> Unit,
    onProgress: (Any?, Any?, Any?) -> Unit,
    restIndex: Int?,
    onBack: () -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    ignored: Int,
) {
    // onAction and onSecondAction share the type (Any?, Any?) -> Unit, as onSelect and onChange
    // share (Any?) -> Unit, so the compiler cannot catch a swap among them; the order must follow
    // ProgramRouteHost's declaration.
    ProgramRouteHost(
        programStore, executionStore, completionStore, weightStore, programScope, sensorsScope, onAction,
        visualState, presentationHolder, onStart, onFinish, onSetWeight, onSecondAction, onSelect, onChange,
        onProgress, restIndex, onBack, modifier, composer,
        updateChangedFlags(changed or 1), updateChangedFlags(changed1), defaults,
    )
}
