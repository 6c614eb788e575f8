package com.renrerel.aigym.feature.home.presentation

import androidx.compose.runtime.MutableState
import com.renrerel.aigym.feature.measurement.MeasurementScope
import com.renrerel.aigym.feature.measurement.MeasurementState
import com.renrerel.aigym.feature.measurement.MeasurementStore

// Navigates to [destination], remembering where to return from measurements and training.
internal fun handleRouteChange(
    measurementState: MeasurementState,
    activeMeasurementScope: MeasurementScope?,
    measurementStore: MeasurementStore,
    route: MutableState<AuthenticatedRoute>,
    lastNonTrainingRoute: MutableState<AuthenticatedRoute>,
    trainingReturnRoute: MutableState<AuthenticatedRoute>,
    previousRoute: MutableState<AuthenticatedRoute>,
    destination: AuthenticatedRoute,
) {
    // Navigating to the current route returns here, so previousRoute is never overwritten with the
    // route itself.
    if (destination == route.value) {
        return
    }
    if (destination == AuthenticatedRoute.Measurements) {
        lastNonTrainingRoute.value = route.value
        // Evaluated against the route being left, before route.value changes below.
        val showParkingList = HomeNavigationPolicy.shouldShowMeasurementListOnHomeEntry(
            route.value,
            measurementState.selectedSession?.status,
        )
        // With no active scope, the store is left untouched even when the policy asks for the
        // list.
        if (showParkingList && activeMeasurementScope != null) {
            measurementStore.showList(activeMeasurementScope)
        }
    }
    // Only routes outside training, pending and sensors are kept as the training return target.
    if (
        destination is AuthenticatedRoute.Training &&
        route.value !is AuthenticatedRoute.Training &&
        route.value !is AuthenticatedRoute.Pending &&
        route.value != AuthenticatedRoute.Sensors
    ) {
        trainingReturnRoute.value = route.value
    }
    // Must run before the assignment below, or previousRoute would hold the destination.
    previousRoute.value = route.value
    route.value = destination
}

// Goes back: training and program creation return to the training return route, others to the previous route.
internal fun restoreRoute(
    route: MutableState<AuthenticatedRoute>,
    trainingReturnRoute: MutableState<AuthenticatedRoute>,
    previousRoute: MutableState<AuthenticatedRoute>,
) {
    // previousRoute is not updated, so calling this twice lands on the same route.
    route.value =
        if (route.value is AuthenticatedRoute.Training || route.value is AuthenticatedRoute.ProgramCreation) {
            trainingReturnRoute.value
        } else {
            previousRoute.value
        }
}
