/*
 * Lets an ApiError be thrown as an Exception, with no message or cause set.
 */
package com.renrerel.aigym.core.network

class ApiException(
    val error: ApiError,
) : Exception()
