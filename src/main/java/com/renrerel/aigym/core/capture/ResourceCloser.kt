package com.renrerel.aigym.core.capture

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/** Closes a resource, falling back to platform release methods for types that are not AutoCloseable. */
internal object ResourceCloser {
    /**
     * The first matching branch wins, so an ExecutorService that is also AutoCloseable is closed
     * via close(). Unsupported types throw IllegalArgumentException.
     */
    fun closeResource(resource: Any) =
        when (resource) {
            is AutoCloseable -> resource.close()
            is ExecutorService -> resource.shutdownAndAwait()
            is TypedArray -> resource.recycle()
            is MediaMetadataRetriever -> resource.release()
            is MediaDrm -> resource.release()
            else -> throw IllegalArgumentException()
        }

    // Waits for termination, cancelling running tasks once if interrupted and restoring the interrupt flag.
    private fun ExecutorService.shutdownAndAwait() {
        // The common pool cannot be shut down, so it is skipped, and an executor that has already
        // terminated needs no wait.
        if (this !== ForkJoinPool.commonPool() && !isTerminated) {
            shutdown()
            var interrupted = false
            var terminated = false
            while (!terminated) {
                try {
                    // Keeps waiting until termination. The one-day timeout only causes the wait to
                    // repeat.
                    terminated = awaitTermination(1, TimeUnit.DAYS)
                } catch (e: InterruptedException) {
                    // Only the first interrupt cancels running tasks. Later interrupts just
                    // continue the wait.
                    if (!interrupted) {
                        shutdownNow()
                        interrupted = true
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
    }
}
