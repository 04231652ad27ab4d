package expo.modules.sevenzip

import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import me.zhanghai.android.libarchive.Archive
import me.zhanghai.android.libarchive.ArchiveEntry
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * Extraction/listing via libarchive.
 *
 * Progress is emitted as a fraction of the total unpacked size reported by
 * the archive entries.
 */
class SevenZipModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("SevenZip")
        Events("onProgress")

        AsyncFunction("extractAsync") { srcUri: String, destUri: String, options: Map<String, Any?>? ->
            extract(srcUri, destUri)
        }

        AsyncFunction("listAsync") { srcUri: String ->
            list(srcUri)
        }

        AsyncFunction("formatOfAsync") { srcUri: String ->
            detectFormat(stripScheme(srcUri))
        }
    }

    private fun stripScheme(path: String) =
        if (path.startsWith("file://")) path.removePrefix("file://") else path

    /**
     * Each call returns a fresh handle that the caller owns and must release with readFree. All
     * filters and formats are enabled, so the format is chosen from content, not the file name.
     */
    private fun openArchive(path: String): Long {
        val archive = Archive.readNew()
        Archive.readSupportFilterAll(archive)
        Archive.readSupportFormatAll(archive)
        // The read block size is 65536 bytes.
        try {
            Archive.readOpenFileName(archive, path.toByteArray(Charsets.UTF_8), READ_BLOCK_SIZE.toLong())
        } catch (t: Throwable) {
            runCatching { Archive.readFree(archive) }
            throw t
        }
        return archive
    }

    private fun extract(srcUri: String, destUri: String): Map<String, Any?> {
        val start = System.currentTimeMillis()
        val src = stripScheme(srcUri)
        val destDir = File(stripScheme(destUri)).apply { mkdirs() }

        // Pre-pass over the entries for the total unpacked size; clamped to 1
        // so the progress fraction never divides by zero.
        val totalUnpacked = computeTotalBytes(src).coerceAtLeast(1L)

        val extractedFiles = mutableListOf<String>()
        // Set when libarchive reported a decode error. When this is true and no
        // entries were extracted, or an entry's body was cut short, the archive is
        // treated as truncated or corrupted and an error is thrown.
        var sawDecodeError = false
        var entryCutShort = false
        var lastErrorDetail: String? = null
        var decompressedSoFar = 0L
        val handle = openArchive(src)
        // One direct buffer of READ_BLOCK_SIZE bytes is reused for every entry and read.
        val buffer = ByteBuffer.allocateDirect(READ_BLOCK_SIZE)
        try {
            while (true) {
                val entry = try {
                    Archive.readNextHeader(handle)
                } catch (t: Throwable) {
                    Log.w(TAG, "readNextHeader failed", t)
                    sawDecodeError = true
                    // Prefer libarchive's own error string over the exception message.
                    lastErrorDetail = archiveErrorDetail(handle)
                        ?: t.message
                    // Encryption errors surface as a password error.
                    failIfEncrypted(handle)
                    break
                }
                if (entry == 0L) {
                    // A zero header ends the loop; errorString tells a clean end
                    // from a decode error. Encryption errors are reported as a
                    // password error.
                    val endError = archiveErrorDetail(handle)
                    if (endError != null) {
                        if (isEncryptionMessage(endError)) {
                            // Throwing here still reaches the finally block, which frees the
                            // handle.
                            throw IllegalStateException("Password protected archive")
                        }
                        lastErrorDetail = endError
                        sawDecodeError = true
                    }
                    break
                }

                // Encrypted entries are rejected up front.
                if (ArchiveEntry.isEncrypted(entry)) {
                    throw IllegalStateException("Password protected archive")
                }

                val rawName = ArchiveEntry.pathnameUtf8(entry) ?: continue
                // For example, "..\\a\\./b" becomes "a/b", and "../" becomes the empty string.
                val name = sanitizePath(rawName)
                if (name.isEmpty()) {
                    Archive.readDataSkip(handle)
                    continue
                }

                // File type bits (S_IFMT) equal to S_IFDIR mark a directory.
                val isDir = (ArchiveEntry.filetype(entry) and 0xF000) == 0x4000

                if (isDir) {
                    File(destDir, name).mkdirs()
                    continue
                }

                val outFile = File(destDir, name)
                val parent = outFile.parentFile
                // A failed mkdirs is only logged; opening the output file below
                // handles the failure.
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    Log.w(TAG, "mkdirs failed for ${parent.absolutePath}")
                }

                // An entry whose output file can't be opened fails the extraction.
                val fos = try {
                    outFile.outputStream()
                } catch (t: Throwable) {
                    Log.w(TAG, "open output failed for ${outFile.absolutePath}", t)
                    throw t
                }
                fos.use { out ->
                    while (true) {
                        // Reset the buffer before every read.
                        buffer.clear()
                        try {
                            Archive.readData(handle, buffer)
                        } catch (t: Throwable) {
                            Log.w(TAG, "readData failed for $name", t)
                            // Encryption errors surface as a password error; anything
                            // else is recorded and ends the extraction.
                            sawDecodeError = true
                            entryCutShort = true
                            // The encryption check runs before the detail is recorded, so a
                            // password error takes precedence over a generic decode failure.
                            failIfEncrypted(handle)
                            lastErrorDetail = archiveErrorDetail(handle)
                                ?: t.message
                            break
                        }
                        // readData writes from the buffer's position, so after clear() the
                        // position equals the bytes decoded. A value of 0 means the entry body is
                        // exhausted.
                        val writeLen = buffer.position()
                        if (writeLen <= 0) break
                        buffer.flip()
                        // Bytes are copied into a heap array because a direct buffer has no
                        // accessible backing array for write().
                        val chunk = ByteArray(writeLen)
                        buffer.get(chunk)
                        out.write(chunk)
                        decompressedSoFar += writeLen
                        // With 32768 bytes written so far and a total of 131072, the fraction is
                        // 0.25. coerceIn holds it at 1.0 when headers under-report sizes or the
                        // total was clamped to 1.
                        sendEvent("onProgress", mapOf(
                            "fraction" to (decompressedSoFar.toDouble() / totalUnpacked.toDouble()).coerceIn(0.0, 1.0),
                            "currentFile" to outFile.absolutePath
                        ))
                    }
                }
                // A file whose readData stopped on an error is partial: it isn't recorded, and the
                // corrupted-archive error below is thrown.
                if (entryCutShort) break
                extractedFiles += outFile.absolutePath
            }
        } finally {
            // Best-effort cleanup; never let close() mask an actual extraction error.
            runCatching { Archive.readFree(handle) }
        }
        // A header decode error after at least one file resolves normally with the files written so far.
        if (sawDecodeError && (extractedFiles.isEmpty() || entryCutShort)) {
            // Include libarchive's detail in the message when there is one.
            val detail = lastErrorDetail?.takeIf { it.isNotBlank() }
            val message = if (detail != null) {
                "Corrupted or damaged archive: $detail"
            } else {
                "Corrupted or damaged archive"
            }
            throw IllegalStateException(message)
        }

        // Nothing extracted from an input whose signature isn't recognized:
        // treat it as corrupted.
        if (extractedFiles.isEmpty() && detectFormat(src) == "unknown") {
            throw IllegalStateException("Corrupted or damaged archive")
        }

        // A final 1.0 is always sent on success, without a currentFile key, even if the running
        // fraction never reached it.
        sendEvent("onProgress", mapOf("fraction" to 1.0))
        Log.i(TAG, "extract done: src=$src dest=${destDir.absolutePath} files=${extractedFiles.size}")

        return mapOf(
            "files" to extractedFiles,
            "durationMs" to (System.currentTimeMillis() - start).toInt()
        )
    }

    /**
     * Lists the entries in [srcUri] without extracting. Returns the raw path
     * exactly as libarchive reports it (no `sanitizePath` rewrites).
     *
     * `@param srcUri` file URI/path of the archive to list.
     * `@return` list of `{path: String, isDirectory: Boolean, size: Long}` in
     *   archive order. `size` is the unpacked size from the header.
     */
    private fun list(srcUri: String): List<Map<String, Any?>> {
        val src = stripScheme(srcUri)
        val handle = openArchive(src)
        val out = mutableListOf<Map<String, Any?>>()
        try {
            while (true) {
                val entry = try {
                    Archive.readNextHeader(handle)
                } catch (t: Throwable) {
                    // An unreadable header fails the listing: encryption as a password error,
                    // anything else as a damaged archive.
                    failIfEncrypted(handle)
                    throw IllegalStateException("Corrupted or damaged archive: ${archiveErrorDetail(handle) ?: t.message}")
                }
                if (entry == 0L) break
                val rawPath = ArchiveEntry.pathnameUtf8(entry) ?: continue
                val isDir = (ArchiveEntry.filetype(entry) and 0xF000) == 0x4000
                val size = ArchiveEntry.size(entry)
                out.add(mapOf(
                    "path" to rawPath,
                    "isDirectory" to isDir,
                    "size" to size,
                ))
                try {
                    Archive.readDataSkip(handle)
                } catch (t: Throwable) {
                    // Skip failures are ignored; the loop moves on to the next header.
                }
            }
        } finally {
            runCatching { Archive.readFree(handle) }
        }
        return out
    }

    /**
     * Sums the unpacked sizes of all non-directory entries in [srcPath]. The
     * result may be 0 when the entries carry no sizes.
     */
    private fun computeTotalBytes(srcPath: String): Long {
        val handle = openArchive(srcPath)
        var total = 0L
        try {
            while (true) {
                val entry = try { Archive.readNextHeader(handle) } catch (t: Throwable) { break }
                if (entry == 0L) break
                if ((ArchiveEntry.filetype(entry) and 0xF000) != 0x4000) {
                    val size = ArchiveEntry.size(entry)
                    // Entries reporting a size of zero or less add nothing to the total.
                    if (size > 0) total += size
                }
                // Skip the entry body; failures are ignored.
                try { Archive.readDataSkip(handle) } catch (t: Throwable) {}
            }
        } finally {
            runCatching { Archive.readFree(handle) }
        }
        return total
    }

    /**
     * Sniffs the first bytes of [path] to identify its archive format. Returns
     * one of "7z", "zip", "rar", or "unknown".
     */
    private fun detectFormat(path: String): String {
        val f = File(path)
        // Files shorter than 8 bytes are rejected here because readFully would otherwise throw an
        // EOFException.
        if (!f.exists() || f.length() < 8) return "unknown"
        return RandomAccessFile(f, "r").use { input ->
            val header = ByteArray(8)
            input.readFully(header)
            when {
                header[0] == 0x37.toByte() && header[1] == 0x7A.toByte() && header[2] == 0xBC.toByte() &&
                    header[3] == 0xAF.toByte() && header[4] == 0x27.toByte() && header[5] == 0x1C.toByte() -> "7z"
                // Only the first two bytes are compared, so any file starting with "PK" is
                // reported as zip.
                header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte() -> "zip"
                header[0] == 'R'.code.toByte() && header[1] == 'a'.code.toByte() &&
                    header[2] == 'r'.code.toByte() && header[3] == '!'.code.toByte() -> "rar"
                else -> "unknown"
            }
        }
    }

    // The raw relative path from libarchive is not safe to feed into java.io.File. Backslashes
    // become '/', and empty, `.` and `..` segments are dropped so the path stays inside the
    // destination. Anything that resolves to the empty string is skipped by the caller.
    private fun sanitizePath(raw: String): String = raw
        .replace('\\', '/')
        .split('/')
        .filter { it.isNotEmpty() && it != ".." && it != "." }
        .joinToString("/")

    /**
     * Pulls the native libarchive `errorString` for this handle. Returns null
     * when libarchive has nothing useful to say (empty string is the same as
     * null for our purposes — callers fall back to a synthesized message).
     */
    private fun archiveErrorDetail(handle: Long): String? {
        val raw = runCatching { Archive.errorString(handle) }.getOrNull() ?: return null
        // The bytes are decoded as UTF-8 and trimmed, so a whitespace-only message counts as no
        // detail.
        val trimmed = String(raw, Charsets.UTF_8).trim()
        return trimmed.ifEmpty { null }
    }

    /**
     * Case-insensitive substring probe for encryption markers in a libarchive
     * error message. Any match is treated as the password case.
     */
    private fun isEncryptionMessage(detail: String): Boolean {
        val lower = detail.lowercase()
        // For example, "Passphrase required for this entry" matches after lowercasing.
        return lower.contains("passphrase") || lower.contains("encrypt") || lower.contains("password")
    }

    /**
     * Reads the current `errorString`, and if it names encryption, throws
     * "Password protected archive". Does nothing when the error isn't
     * encryption-related.
     */
    private fun failIfEncrypted(handle: Long) {
        val detail = archiveErrorDetail(handle) ?: return
        if (isEncryptionMessage(detail)) {
            throw IllegalStateException("Password protected archive")
        }
    }

    companion object {
        private const val TAG = "SevenZip"
        private const val READ_BLOCK_SIZE = 65536
    }
}
