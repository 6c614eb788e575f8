/*
 * Groups one owner's private files, delivery queue and delivery owner together.
 */
package com.renrerel.aigym.core.capture

data class RealCaptureServices(
    val owner: CaptureOwner,
    val files: CapturePrivateFiles,
    val queue: CaptureDeliveryQueue,
    val delivery: CaptureDeliveryOwner<CaptureAdvanceOutcome>,
)
