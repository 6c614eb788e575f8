/*
 * Value object joining an id, scope, control kind and revision.
 */
package com.renrerel.aigym.feature.program

data class ProgramAcknowledgement(
    val id: Long,
    val scope: ProgramScope,
    val kind: ProgramControlKind,
    val revision: Int,
)
