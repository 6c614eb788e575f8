/*
 * Pairs a count of completed assessments with the count of prescriptions.
 */
package com.renrerel.aigym.feature.program

data class FinishPrompt(val completedAssessments: Int, val prescriptionCount: Int)
