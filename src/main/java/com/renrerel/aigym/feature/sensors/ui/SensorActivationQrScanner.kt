/*
 * Returns a remembered launcher that opens ML Kit's QR-only code scanner for the nearest
 * ComponentActivity and reports the outcome through the caller's callbacks. Two remembered atomic
 * flags are shared with the task listeners. One blocks a second launch until the pending scan's
 * task settles. The other silences callbacks once this composable leaves composition. Callbacks
 * are read through rememberUpdatedState, so the launcher keeps its identity across recompositions
 * and passes along the callbacks that are current when it runs.
 */
package com.renrerel.aigym.feature.sensors.ui

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.util.concurrent.atomic.AtomicBoolean

@Composable
internal fun rememberSensorActivationQrScanner(
    onLaunching: () -> Unit,
    onCode: (String) -> Unit,
    onInvalidCode: () -> Unit,
    onUnavailable: () -> Unit,
    onCancelled: () -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // When no ComponentActivity is reachable from the context, the scanner below stays null and
    // every launch ends in onUnavailable.
    val activity = context.findComponentActivity()
    // Cleared on dispose so results arriving after the scanner left composition are dropped.
    val scannerLifetime = remember { AtomicBoolean(true) }
    // True while a scan task is pending; the compareAndSet in the launcher turns repeated taps
    // during a scan into no-ops.
    val scanInFlight = remember { AtomicBoolean(false) }
    val currentOnLaunching by rememberUpdatedState(onLaunching)
    val currentOnCode by rememberUpdatedState(onCode)
    val currentOnInvalidCode by rememberUpdatedState(onInvalidCode)
    val currentOnUnavailable by rememberUpdatedState(onUnavailable)
    val currentOnCancelled by rememberUpdatedState(onCancelled)

    // Keyed on a remembered object, so the effect is set up once and disposed only when the caller
    // leaves composition.
    DisposableEffect(scannerLifetime) {
        onDispose { scannerLifetime.set(false) }
    }

    // Rebuilt only when the resolved activity changes; the scanner accepts QR codes and no other
    // barcode format.
    val scanner: GmsBarcodeScanner? = remember(activity) {
        activity?.let {
            GmsBarcodeScanning.getClient(
                it,
                GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build(),
            )
        }
    }

    // Every key is remembered or derived from the activity, so the same lambda instance is
    // returned across recompositions.
    return remember(
        scanner,
        scannerLifetime,
        scanInFlight,
    ) {
        {
            if (scanInFlight.compareAndSet(false, true)) {
                if (scanner == null) {
                    // Released at once, because no task exists whose listeners would release it.
                    scanInFlight.set(false)
                    currentOnUnavailable()
                } else {
                    // Reported before startScan, so the caller learns of the launch before any
                    // result can arrive.
                    currentOnLaunching()
                    val task = scanner.startScan()
                    task.deliverActivationCode(
                        scannerLifetime = scannerLifetime,
                        releaseScanInFlight = { scanInFlight.set(false) },
                        onCode = currentOnCode,
                        onInvalidCode = currentOnInvalidCode,
                        onUnavailable = currentOnUnavailable,
                        onCancelled = currentOnCancelled,
                    )
                }
            }
        }
    }
}

/**
 * Each listener releases the in-flight flag before checking the lifetime flag. This frees the
 * launcher even when a late result is dropped.
 */
private fun Task<Barcode>.deliverActivationCode(
    scannerLifetime: AtomicBoolean,
    releaseScanInFlight: () -> Unit,
    onCode: (String) -> Unit,
    onInvalidCode: () -> Unit,
    onUnavailable: () -> Unit,
    onCancelled: () -> Unit,
) {
    addOnSuccessListener { barcode ->
        releaseScanInFlight()
        if (scannerLifetime.get()) {
            // A null from fromQrPayload, for any raw value it rejects, goes to onInvalidCode
            // instead of onCode.
            SensorActivationCode.fromQrPayload(barcode.rawValue)
                ?.let(onCode)
                ?: onInvalidCode()
        }
    }
    addOnFailureListener {
        releaseScanInFlight()
        if (scannerLifetime.get()) {
            // Every scan failure is reported as unavailable, never as an invalid code.
            onUnavailable()
        }
    }
    addOnCanceledListener {
        releaseScanInFlight()
        if (scannerLifetime.get()) {
            onCancelled()
        }
    }
}

/**
 * Unwraps the baseContext chain until a ComponentActivity appears, and returns null at the first
 * context that is not a ContextWrapper.
 */
private fun Context.findComponentActivity(): ComponentActivity? {
    var current: Context = this
    while (current !is ComponentActivity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}
