/*
 * Contract for uploading one raw set file with its metadata under a given session generation.
 */
package com.renrerel.aigym.core.network

public interface RawSetUploadBoundary {
    public suspend fun upload(
        metadata: RawSetUploadMetadata,
        fileName: String,
        bytes: ByteArray,
        expectedSessionGeneration: Long,
    ): String
}
