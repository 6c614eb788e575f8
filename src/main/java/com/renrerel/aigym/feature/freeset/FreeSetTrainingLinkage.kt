/*
 * Optional link to a training session; the id is null unless one is given.
 */
package com.renrerel.aigym.feature.freeset

data class FreeSetTrainingLinkage(
    val trainingSessionId: String? = null,
)
