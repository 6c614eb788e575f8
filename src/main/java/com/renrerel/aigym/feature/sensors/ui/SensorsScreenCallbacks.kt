/*
 * One implementation receives every user action the sensors screen can raise, from search and side
 * assignment through binding, calibration and recording. The action classes in this package adapt
 * the no-argument handlers into function objects, and the other handlers take a string.
 */
package com.renrerel.aigym.feature.sensors.ui

interface SensorsScreenCallbacks {
    fun onBack()
    fun onActivationCodeChanged(value: String)
    fun onAddDevice()
    fun onStartSearch()
    fun onSelectLeft(serial: String)
    fun onSelectRight(serial: String)
    fun onSwapSides()
    fun onReidentifySides()
    fun onSubmitAssignment()
    fun onRetryBinding()
    fun onContinueTraining()
    fun onOpenCalibration(id: String)
    fun onOpenReassign()
    fun onCloseReassign()
    fun onReconnectAdvisory(id: String)
    fun onContinueRecording()
    fun onSaveRecordingAsIs()
    fun onAllowBluetooth()
    fun onOpenSystemSettings()
    fun onGoHome()
    fun onLater()
}
