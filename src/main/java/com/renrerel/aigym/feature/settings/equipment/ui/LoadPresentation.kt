/*
 * The four states a load-status holder moves through while equipment loads.
 */
package com.renrerel.aigym.feature.settings.equipment.ui

internal enum class LoadPresentation { Loading, WaitingForStore, Ready, Failed }
