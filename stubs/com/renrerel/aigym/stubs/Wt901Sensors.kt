// Stand-in for the two WT901 BLE sensors on the bar (left and right, each with its own MAC, named
// WT901BLE67 so the app takes them as CL50 sensors streaming 0x61 frames at 50 Hz), at the radio
// level through Robolectric's Bluetooth shadows, so the app's own AndroidWt901BleAdapter and
// everything above it run unchanged. The start command and the tests call install() (it grants the
// Bluetooth permissions and switches the adapter on), steer the bar with startReps/stop and close()
// it when done.
//
// Time: the app stamps every notification with Instant.now() on arrival and takes rates, velocities
// and rep durations from those stamps, so the sensors run in wall-clock time on their own radio
// thread, like the Bluetooth stack's binder thread: it calls the app's callbacks, which post to the
// app's HandlerThread("AiGymBleGatt"); such posts run at once on that background looper in
// paused-looper mode. The app's delayed worker steps (rate decision after 400 ms idle, 1 s poller,
// health watchdog, calibration waits) follow Robolectric's clock; idleFor() moves it along with
// wall-clock time while the sensors stream.
package com.renrerel.aigym.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.renrerel.aigym.stubs.sensors.BarMotion
import com.renrerel.aigym.stubs.sensors.Wt901Sensor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowLooper

class Wt901Sensors private constructor(
    val left: Wt901Sensor,
    val right: Wt901Sensor,
    private val motion: BarMotion,
    private val adapter: BluetoothAdapter,
) : AutoCloseable {
    private val radio = Thread(::run, "wt901-radio").apply { isDaemon = true }

    @Volatile
    private var running = true

    /**
     * The lifter does [count] repetitions from now (after any still planned): down [rangeM] and up
     * at a mean velocity of [speedMps], less [lossPerRep] of it per repetition done, then racks the
     * bar. A repetition at 0.45 m and 0.5 m/s takes 2.5 s.
     */
    fun startReps(count: Int = 5, rangeM: Double = 0.45, speedMps: Double = 0.5, lossPerRep: Double = 0.0) =
        motion.startReps(count, rangeM, speedMps, lossPerRep)

    /** The lifter stops after the current move; the bar rests where it ends. */
    fun stop() = motion.stop()

    val moving: Boolean get() = motion.moving()

    /** Upward moves finished since install. */
    val completedReps: Int get() = motion.completedReps()

    /**
     * On the main (test) thread: lets [millis] of wall-clock time pass, idling the main looper and
     * keeping Robolectric's clock in step, so the app's timers run while the sensors stream.
     */
    fun idleFor(millis: Long) {
        val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis)
        var last = System.nanoTime()
        while (true) {
            val now = System.nanoTime()
            ShadowLooper.idleMainLooper(now - last, TimeUnit.NANOSECONDS)
            last = now
            if (now >= end) return
            Thread.sleep(10)
        }
    }

    override fun close() {
        running = false
        radio.interrupt()
        radio.join(1_000)
        left.powerOff()
        right.powerOff()
    }

    private fun run() {
        var nextAdvertising = 0L
        while (running) {
            val now = System.nanoTime()
            if (now >= nextAdvertising) {
                advertise()
                nextAdvertising = now + ADVERTISING_NANOS
            }
            val next = minOf(nextAdvertising, left.service(now), right.service(now))
            LockSupport.parkNanos(next - System.nanoTime())
        }
    }

    /** Delivers each advertising sensor to the app's running scans whose filters match it. */
    private fun advertise() {
        val scanner = adapter.bluetoothLeScanner ?: return
        // The app starts and stops scans on its worker meanwhile; a round that meets a change is skipped.
        val scans = try {
            Shadow.extract<ShadowBluetoothLeScanner>(scanner).activeScans.filterNotNull()
        } catch (_: ConcurrentModificationException) {
            return
        }
        for (sensor in listOf(left, right)) {
            val result = sensor.scanResult() ?: continue
            for (scan in scans) {
                val callback = scan.scanCallback() ?: continue
                val filters = scan.scanFilters()
                if (filters.isNullOrEmpty() || filters.any { it.matches(result) }) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                }
            }
        }
    }

    companion object {
        const val NAME = "WT901BLE67"
        const val LEFT_ADDRESS = "F4:A1:C2:10:3B:51"
        const val RIGHT_ADDRESS = "F4:A1:C2:10:3B:7E"
        private const val ADVERTISING_NANOS = 200_000_000L

        fun install(context: Context = RuntimeEnvironment.getApplication()): Wt901Sensors {
            val application = context.applicationContext as Application
            Shadows.shadowOf(application).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
            )
            val adapter = (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            Shadows.shadowOf(adapter).setEnabled(true)
            val motion = BarMotion()
            return Wt901Sensors(
                Wt901Sensor(LEFT_ADDRESS, NAME, 88, -58, motion, adapter),
                Wt901Sensor(RIGHT_ADDRESS, NAME, 74, -63, motion, adapter),
                motion,
                adapter,
            ).also { it.radio.start() }
        }
    }
}
