package com.renrerel.aigym.feature.sensors

import com.renrerel.aigym.feature.measurement.RealSetSteps
import com.renrerel.aigym.stubs.Wt901Sensors
import org.junit.Test

class SensorsJobsTest : RealSetSteps() {
    private fun bindThroughSearch() {
        account(equipment = false)
        signIn()
        bindSensors()
    }

    @Test
    fun searchBindsBothSensorsAndSwapsSides() {
        bindThroughSearch()
        tap("Добавить устройство")
        see("Текущая привязка: L — ${Wt901Sensors.LEFT_ADDRESS}, R — ${Wt901Sensors.RIGHT_ADDRESS}.")
        tap("Поменять местами L ↔ R")
        compose.waitUntil(10_000) { backend.edit { users.single().athlete.binding?.revision } == 2 }
        tap("Добавить устройство")
        see("Текущая привязка: L — ${Wt901Sensors.RIGHT_ADDRESS}, R — ${Wt901Sensors.LEFT_ADDRESS}.")
    }

    @Test
    fun reconnectsASensorThatWasSwitchedOff() {
        bindThroughSearch()
        sensors.left.powerOff()
        see("Заряд батареи: —")
        see("Не подключен")
        sensors.left.powerOn()
        // The app finds it advertising again and reconnects it by itself.
        streamUntil("Подключен", count = 2)
        streamUntil("Заряд батареи: 88%")
    }

    @Test
    fun calibrationOfASuspectSensorReadsOneGAtRest() {
        // The left sensor reads 1.06 g at rest until it is calibrated.
        sensors.left.gravityScale = 1.06
        bindThroughSearch()
        streamUntil("Похоже, левый датчик не откалиброван", timeoutMillis = 30_000)
        see("В покое показывает 1.06 g вместо 1.00 g")
        tap("Калибровать")
        tap("Продолжить")
        streamUntil("Датчик неподвижен")
        tap("Калибровать")
        // The calibration command levels the sensor; the check at rest then reads 1 g.
        streamUntil("Датчик показывает 1.000 g в покое — как и должен.")
    }
}
