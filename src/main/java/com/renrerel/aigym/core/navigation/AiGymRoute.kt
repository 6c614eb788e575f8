/*
 * Route name strings for the welcome, login, register and about destinations.
 */
package com.renrerel.aigym.core.navigation

object AiGymRoute {
    const val Welcome = "welcome"
    const val Login = "login"
    const val Register = "register"
    const val About = "about"
}
