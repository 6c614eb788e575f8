/*
 * Builds and checks paths for capture files in a per-owner tree under filesDir: capture-v1, then
 * the lowercased mode, then a hash of the account id, then the athlete id, with raw, snapshots,
 * staging and starts folders below that. Every directory step goes through ensureChild, which
 * checks the name, rejects symlinks and non-directories, and creates missing folders one level at
 * a time. The owner root is built lazily, so nothing is created until a path method first runs.
 * The listing methods fail on any unexpected entry, and requireArtifact hands back a path only
 * after its content digest matches.
 */
package com.renrerel.aigym.core.capture

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest

class CapturePrivateFiles(
    private val filesDir: Path,
    private val owner: CaptureOwner,
) {
    private val trustedRoot = filesDir.toAbsolutePath().normalize()
    /**
     * The first access throws if the athlete id or the lowercased mode name does not match
     * SEGMENT; the 64-character hex account hash always fits it.
     */
    private val ownerRoot by lazy {
        ensureDirectory(trustedRoot)
        val root = ensureChild(trustedRoot, ROOT_DIRECTORY)
        val mode = ensureChild(root, owner.mode.name.lowercase())
        val account = ensureChild(mode, accountHash(owner.canonicalAccountId))
        ensureChild(account, owner.canonicalAthleteId)
    }

    /**
     * Throws IllegalArgumentException when the given owner is not the same identity as the one
     * this instance was built for.
     */
    fun requireOwner(expected: CaptureOwner) {
        require(owner.sameIdentity(expected)) {
            "Capture private files belong to another owner"
        }
    }

    fun artifactPath(clientSetId: String): Path {
        val path = rawDirectory().resolve("${clientSetId.canonicalUuid()}.csv")
        requireContained(path)
        return path
    }

    internal fun snapshotPath(clientSetId: String): Path {
        val path =
            snapshotsDirectory().resolve("${clientSetId.canonicalUuid()}.snapshot.json")
        requireContained(path)
        return path
    }

    internal fun snapshotsDirectory(): Path =
        ensureChild(ownerRoot, SNAPSHOTS_DIRECTORY)

    internal fun stagingDirectory(): Path =
        ensureChild(ownerRoot, STAGING_DIRECTORY)

    internal fun startManifestPath(clientSetId: String): Path {
        val path =
            startsDirectory().resolve("${clientSetId.canonicalUuid()}$START_SUFFIX")
        requireContained(path)
        return path
    }

    internal fun startManifestPaths(): List<Path> =
        Files.list(startsDirectory()).use { entries ->
            entries.iterator().asSequence().toList().sortedBy { it.fileName.toString() }.onEach { path ->
                requireContained(path)
                require(!Files.isSymbolicLink(path) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    "Unsafe interrupted-recording file"
                }
                require(path.fileName.toString().endsWith(START_SUFFIX)) {
                    "Unexpected journal file"
                }
            }
        }

    internal fun snapshotPaths(): List<Path> =
        Files.list(snapshotsDirectory()).use { entries ->
            entries.iterator().asSequence().toList().sortedBy { it.fileName.toString() }.onEach { path ->
                requireContained(path)
                require(!Files.isSymbolicLink(path) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    "Unsafe snapshot file"
                }
                require(path.fileName.toString().endsWith(".snapshot.json")) {
                    "Unexpected queue file"
                }
            }
        }

    internal fun requireArtifact(clientSetId: String, expectedSha256: String): Path {
        val path = artifactPath(clientSetId)
        require(!Files.isSymbolicLink(path) && Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            "Capture artifact is missing or unsafe"
        }
        require(Files.size(path) > 0L) { "Capture artifact is empty" }
        // This is an exact string comparison, and sha256 produces lowercase hex, so an uppercase
        // expected digest never matches.
        require(sha256(path) == expectedSha256) {
            "Capture artifact digest does not match frozen context"
        }
        return path
    }

    private fun startsDirectory(): Path =
        ensureChild(ownerRoot, STARTS_DIRECTORY)

    private fun rawDirectory(): Path =
        ensureChild(ownerRoot, RAW_DIRECTORY)

    private fun ensureDirectory(path: Path) {
        require(!Files.isSymbolicLink(path) && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            "Trusted files directory is unsafe"
        }
    }

    /**
     * The name is checked before anything touches the disk, so a name like ".." or "a/b" is
     * rejected without resolving or creating anything.
     */
    private fun ensureChild(parent: Path, child: String): Path {
        require(child.matches(SEGMENT)) { "Unsafe private storage segment" }
        ensureDirectory(parent)
        val path = parent.resolve(child).normalize()
        requireContained(path)
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            ensureDirectory(path)
        } else {
            Files.createDirectory(path)
        }
        // Checks the result again after creation, so the returned path is confirmed to be a real
        // directory and not a link.
        ensureDirectory(path)
        return path
    }

    private fun requireContained(path: Path) {
        // Path.startsWith compares whole name elements, so a sibling folder such as "files2" does
        // not count as inside "files".
        require(path.toAbsolutePath().normalize().startsWith(trustedRoot)) {
            "Path escapes private root"
        }
    }

    // The account id is stored only as its SHA-256 hex digest in the directory name.
    private fun accountHash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.encodeToByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun sha256(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { stream ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = stream.read(buffer)
                // A negative count from read marks the end of the stream; a zero-length file
                // hashes to the digest of empty input.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex characters, for example -1 becomes "ff", so a
        // 32-byte digest gives 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val SNAPSHOTS_DIRECTORY = "snapshots"
        const val STAGING_DIRECTORY = "staging"
        const val START_SUFFIX = ".start.json"
        const val STARTS_DIRECTORY = "starts"
        const val ROOT_DIRECTORY = "capture-v1"
        const val RAW_DIRECTORY = "raw"
        /**
         * Allows only lowercase letters, digits and hyphens, with a length from 1 to 128.
         */
        val SEGMENT = Regex("[a-z0-9-]{1,128}")
    }
}
