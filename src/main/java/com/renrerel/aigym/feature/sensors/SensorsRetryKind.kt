/*
 * Names which mutation holds a request that can be resent after a transport failure.
 */
package com.renrerel.aigym.feature.sensors

enum class SensorsRetryKind { CREATE, SWAP, REPLACE }
