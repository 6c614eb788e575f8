/*
 * Returns true unless the state is in the expected scope and still loading.
 */
package com.renrerel.aigym.feature.measurement

private fun MeasurementState.isNotExpectedOrLoadingInitial(expected: MeasurementScope): Boolean =
    scope != expected || !isLoading
