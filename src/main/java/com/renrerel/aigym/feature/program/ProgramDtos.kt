/*
 * Checks decoded server responses for the solo VBT program and session-execution contracts before
 * they are used. Each requireValid extension compares the contract version, canonical UUID ids,
 * allowed state strings and fixed counts, and fails through require, which throws
 * IllegalArgumentException at the first mismatch. When every check passes it returns the receiver,
 * so calls can be chained. The finish check also runs the summary check, and the advance check
 * rebuilds a program read and passes it to validateProgram.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.SoloVbtProgramRead
import java.util.UUID

internal const val PROGRAM_CONTRACT_VERSION = "solo-vbt-program-v2-calibrated-prerequisite"
internal const val EXECUTION_CONTRACT_VERSION = "solo-vbt-execution-v1"

/**
 * The value must parse and then print back the same, ignoring case; Java parses "1-2-3-4-5" but
 * prints it zero-padded, so it fails here, and any parse exception gives false.
 */
internal fun canonicalUuid(value: String): Boolean = runCatching {
    value.equals(UUID.fromString(value).toString(), ignoreCase = true)
}.getOrDefault(false)

/**
 * Passing null for expectedSessionId skips the session match, so only the structural checks apply.
 */
internal fun SoloVbtSessionExecutionRead.requireValid(
    expectedSessionId: String? = null,
): SoloVbtSessionExecutionRead {
    require(contractVersion == EXECUTION_CONTRACT_VERSION)
    require(canonicalUuid(trainingSessionId))
    require(canonicalUuid(baselineId))
    expectedSessionId?.let { require(trainingSessionId == it) }
    require(state in setOf("ACTIVE", "FINISHED"))
    require(revision >= 1)
    require(restSeconds == 240)
    require(workPrescriptions.size == 3)
    require(assessments.size <= 3)

    workPrescriptions.forEach { prescription ->
        require(canonicalUuid(prescription.prescriptionId))
        require(prescription.ordinal in 1..3)
        require(prescription.exerciseType == "BENCH_PRESS")
        require(prescription.setOrigin == "PRESCRIBED")
        require(prescription.restSeconds == 240)
        require(prescription.targetRepsMin >= 1)
        require(
            prescription.targetRepsMax >= prescription.targetRepsMin,
        )
    }
    // With exactly three prescriptions and each ordinal in 1..3, three distinct ordinals means
    // they are exactly 1, 2 and 3.
    require(workPrescriptions.map { it.ordinal }.toSet().size == 3)
    require(workPrescriptions.map { it.prescriptionId }.toSet().size == 3)

    assessments.forEach { assessment ->
        require(
            assessment.contractVersion ==
                EXECUTION_CONTRACT_VERSION,
        )
        require(canonicalUuid(assessment.trainingSessionId))
        require(
            assessment.trainingSessionId ==
                trainingSessionId,
        )
        require(canonicalUuid(assessment.prescriptionId))
        require(canonicalUuid(assessment.sourceSetId))
        require(assessment.ordinal in 1..3)
        require(assessment.revision >= 1)
        require(assessment.restSeconds == 240)
        require(
            assessment.state in setOf(
                "ASSESSED",
                "MANUAL_CHOICE_REQUIRED",
            ),
        )
        require(
            assessment.decision in setOf(
                "CONTINUE",
                "ADJUST_NEXT_SET",
                "STOP_CURRENT_SET",
                "MANUAL_CHOICE_REQUIRED",
            ),
        )
        // singleOrNull gives null when no prescription has this id, and a null ordinal never
        // equals the assessment's Int ordinal, so an assessment must point at an existing
        // prescription with the same ordinal.
        val prescription =
            workPrescriptions.singleOrNull {
                it.prescriptionId ==
                    assessment.prescriptionId
            }
        require(prescription?.ordinal == assessment.ordinal)
    }
    // Distinct source sets and ordinals mean at most one assessment per prescription slot.
    require(
        assessments.map { it.sourceSetId }.toSet().size ==
            assessments.size,
    )
    require(
        assessments.map { it.ordinal }.toSet().size ==
            assessments.size,
    )
    return this
}

/**
 * Unlike the execution check, the session id is required here, and it is compared before the UUID
 * form is checked.
 */
internal fun SoloVbtSessionSummaryRead.requireValid(
    expectedSessionId: String,
): SoloVbtSessionSummaryRead {
    require(trainingSessionId == expectedSessionId)
    require(canonicalUuid(trainingSessionId))
    require(completion in setOf("FULL", "PARTIAL"))
    require(programSessionOrdinal in 1..16)
    require(programSessionTotal == 16)
    require(
        goal in setOf(
            "STRENGTH",
            "HYPERTROPHY",
            "STRENGTH_ENDURANCE",
        ),
    )
    require(sets.size <= 3)
    require(completedSets == sets.size)
    require(completedReps >= 0)

    sets.forEach { set ->
        require(set.ordinal in 1..3)
        require(canonicalUuid(set.sourceSetId))
        require(set.acceptedRepCount >= 0)
        require(
            set.assessmentState in setOf(
                "ASSESSED",
                "MANUAL_CHOICE_REQUIRED",
                "MANUAL_RESOLVED",
            ),
        )
        require(
            set.assessmentDecision in setOf(
                "CONTINUE",
                "ADJUST_NEXT_SET",
                "STOP_CURRENT_SET",
                "MANUAL_CHOICE_REQUIRED",
            ),
        )
    }
    require(sets.map { it.ordinal }.toSet().size == sets.size)
    // For example, sets with 5, 5 and 4 accepted reps need completedReps of 14.
    require(completedReps == sets.sumOf { it.acceptedRepCount })
    // FULL exactly when three sets are completed: two sets marked PARTIAL pass, while three sets
    // marked PARTIAL or two marked FULL fail.
    require((completion == "FULL") == (completedSets == 3))
    return this
}

internal fun SoloVbtProgramAdvanceRead.requireValid(
    request: ProgramAdvanceCreate,
    allowDemoLegacyPolicy: Boolean = false,
): SoloVbtProgramAdvanceRead {
    require(contractVersion == PROGRAM_CONTRACT_VERSION)
    require(canonicalUuid(assignmentId))
    require(canonicalUuid(programId))
    require(canonicalUuid(previousSessionId))
    // The response must answer the session the request advanced from.
    require(previousSessionId == request.currentSessionId)
    // Reuse Program validation.
    validateProgram(
        SoloVbtProgramRead(
            contractVersion = contractVersion,
            assignmentId = assignmentId,
            programId = programId,
            programCode = programCode,
            policyVersion = policyVersion,
            goal = goal,
            state = state,
            revision = revision,
            session = session,
        ),
        allowDemoLegacyPolicy,
    )
    return this
}

internal fun SoloVbtSessionFinishRead.requireValid(
    expectedSessionId: String,
): SoloVbtSessionFinishRead {
    require(contractVersion == EXECUTION_CONTRACT_VERSION)
    require(trainingSessionId == expectedSessionId)
    require(canonicalUuid(trainingSessionId))
    require(state == "FINISHED")
    require(revision >= 1)
    require(finishOrigin == "USER")
    // The nested summary must belong to the same session as the finish response.
    summary.requireValid(expectedSessionId)
    return this
}

internal fun SoloVbtSessionReopenRead.requireValid(
    expectedSessionId: String,
): SoloVbtSessionReopenRead {
    require(contractVersion == EXECUTION_CONTRACT_VERSION)
    require(trainingSessionId == expectedSessionId)
    require(canonicalUuid(trainingSessionId))
    require(state == "REOPENED")
    require(revision >= 1)
    return this
}

internal fun SoloWeightRecommendationRead.requireValid(
    expectedSessionId: String,
): SoloWeightRecommendationRead {
    require(
        contractVersion ==
            "solo-weight-recommendation-v1",
    )
    require(trainingSessionId == expectedSessionId)
    require(canonicalUuid(trainingSessionId))
    require(state in setOf("READY", "UNAVAILABLE"))
    // A null reason is accepted in both READY and UNAVAILABLE states.
    require(
        unavailableReason == null ||
            unavailableReason in setOf(
                "EQUIPMENT_NOT_SET",
                "NO_REFERENCE_YET",
            ),
    )
    require(options.size <= 3)
    options.forEach { option ->
        require(
            option.reasonCode in setOf(
                "LAST_SESSION",
                "PLANNED",
                "STRONGER",
                "WEAKER",
            ),
        )
        require(option.reasonText.isNotBlank())
        // A plate pair count of zero is accepted; only negative counts fail.
        option.platesPerSide.forEach { plate ->
            require(plate.pairCount >= 0)
        }
    }
    return this
}
