/*
 * Two control actions on a program: pause and resume.
 */
package com.renrerel.aigym.feature.program

enum class ProgramControlKind { PAUSE, RESUME }
