package app.archive

import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

import me.zhanghai.android.libarchive.Archive
import me.zhanghai.android.libarchive.ArchiveEntry

class SevenZipModule : Module() {

    override fun definition() = ModuleDefinition {
        Name("SevenZip")

        // Extraction emits onProgress with fraction and currentFile for every chunk written, and
        // once more at the end with only fraction 1.0.
        Events("onProgress")

        AsyncFunction("extractAsync") { srcUri: String, destUri: String, options: Map<String, Any?>? ->
            extractArchive(srcUri, destUri)
        }

        AsyncFunction("listAsync") { srcUri: String ->
            listEntries(srcUri)
        }

        // 格式检测 - 返回 "7z" / "zip" / "rar" / "unknown"
        AsyncFunction("formatOfAsync") { srcUri: String ->
            detectFormat(toLocalPath(srcUri))
        }
    }

    private fun toLocalPath(pathOrUri: String): String {
        return if (pathOrUri.startsWith("file://")) {
            pathOrUri.removePrefix("file://")
        } else {
            pathOrUri
        }
    }

    /**
     * 读取 libarchive 句柄上的错误信息，为空时返回 null
     */
    private fun readErrorMessage(handle: Long): String? {
        // Any exception from errorString is swallowed, so callers see null and cannot tell "no
        // error" from "unreadable error".
        return try {
            val raw = Archive.errorString(handle)
            raw?.toString(Charsets.UTF_8)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * 计算压缩包内文件的原始总大小（含加密文件，通过档头元数据获取）
     * 使用独立句柄，不干扰解压流程
     */
    private fun totalUncompressedSize(srcPath: String): Long {
        // Only header metadata is read, so encrypted entries still count. The first header failure
        // ends the loop, which means the total can cover just part of the archive.
        val handle = openArchive(srcPath)
        var total = 0L
        try {
            while (true) {
                val entry = try {
                    Archive.readNextHeader(handle)
                } catch (_: Throwable) {
                    break
                }
                if (entry == 0L) break
                // 0xf000 masks the file-type bits of a POSIX mode, and 0x4000 is the directory
                // type.
                val isDir = (ArchiveEntry.filetype(entry) and 0xf000) == 0x4000
                if (!isDir) {
                    val size = ArchiveEntry.size(entry)
                    // Sizes of zero or below add nothing.
                    if (size > 0) total += size
                }
                // Skipping the entry's data moves the handle to the next header.
                try { Archive.readDataSkip(handle) } catch (_: Throwable) {}
            }
        } finally {
            try { Archive.readFree(handle) } catch (_: Throwable) {}
        }
        return total
    }

    /**
     * 根据文件魔数检测压缩包格式
     */
    private fun detectFormat(srcPath: String): String {
        val file = File(srcPath)
        // Files shorter than 8 bytes are reported as unknown even if their first bytes would
        // match.
        if (!file.exists() || file.length() < 8) return "unknown"
        RandomAccessFile(file, "r").use { raf ->
            val magic = ByteArray(8)
            raf.readFully(magic)
            // Checks run in order and the first match wins: 7z compares six bytes, zip only the
            // first two ("PK"), and rar four.
            return when {
                magic[0] == '7'.code.toByte()
                    && magic[1] == 'z'.code.toByte()
                    && magic[2] == 0xBC.toByte()
                    && magic[3] == 0xAF.toByte()
                    && magic[4] == 0x27.toByte()
                    && magic[5] == 0x1C.toByte() -> "7z"
                // ZIP 魔数: PK\x03\x04 = 0x50 0x4B 0x03 0x04
                magic[0] == 0x50.toByte() && magic[1] == 0x4B.toByte() -> "zip"
                // RAR 魔数: Rar! = 0x52 0x61 0x72 0x21
                magic[0] == 0x52.toByte() && magic[1] == 0x61.toByte()
                    && magic[2] == 0x72.toByte() && magic[3] == 0x21.toByte() -> "rar"
                else -> "unknown"
            }
        }
    }

    /**
     * 使用 libarchive 解压压缩包。
     */
    private fun extractArchive(srcUri: String, destUri: String): Map<String, Any> {
        val started = System.currentTimeMillis()
        val srcPath = toLocalPath(srcUri)
        val dest = File(toLocalPath(destUri))
        dest.mkdirs()

        // The total is floored at 1 so the progress division never divides by zero; an archive
        // holding only directories gives a total of 0, which becomes 1.
        val total = maxOf(totalUncompressedSize(srcPath), 1L)
        val extracted = mutableListOf<String>()
        var written = 0L
        var hadError = false
        // entryCutShort marks a file whose data read failed midway; pending holds an exception
        // that is rethrown only after the handle is freed.
        var entryCutShort = false
        var warnMessage: String? = null
        var pending: Throwable? = null

        val handle = openArchive(srcPath)
        // outputChunk matches the buffer's capacity, so one flipped buffer always fits into it.
        val buffer = ByteBuffer.allocateDirect(64 * 1024)
        val outputChunk = ByteArray(buffer.capacity())

        try {
            while (true) {
                val entry = try {
                    Archive.readNextHeader(handle)
                } catch (e: Throwable) {
                    // A header failure first checks for a password error, then records the detail
                    // and stops. Files already extracted are kept.
                    Log.w("SevenZip", "readNextHeader failed", e)
                    // 区分密码保护与其他错误
                    val detail = readErrorMessage(handle)
                    if (detail != null && isPasswordError(detail)) {
                        throwIfPasswordProtected(handle)
                    }
                    warnMessage = detail ?: e.message
                    hadError = true
                    break
                }
                // A zero entry means either the end of the archive or an error, so the error
                // string is read to tell them apart.
                if (entry == 0L) {
                    readErrorMessage(handle)?.let {
                        if (isPasswordError(it)) throwIfPasswordProtected(handle)
                        warnMessage = it
                        hadError = true
                    }
                    break
                }

                // 条目加密时直接报错
                if (ArchiveEntry.isEncrypted(entry)) {
                    // This throw reaches the outer catch, which stores it in pending and rethrows
                    // it after readFree.
                    throw IllegalStateException("Password protected archive")
                }

                val name = ArchiveEntry.pathnameUtf8(entry) ?: continue
                // Sanitizing can leave nothing, for example with "../..". The data of such an
                // entry is skipped and nothing is written.
                val safeName = sanitizeEntryPath(name)
                if (safeName.isEmpty()) {
                    Archive.readDataSkip(handle)
                    continue
                }
                // 按位与 0xf000 判断是否为目录
                val isDirectory = (ArchiveEntry.filetype(entry) and 0xf000) == 0x4000
                if (isDirectory) {
                    // A directory entry has no data to read, so the loop moves straight on to the
                    // next header.
                    File(dest, safeName).mkdirs()
                    continue
                }

                val outFile = File(dest, safeName)
                outFile.parentFile?.let { parent ->
                    if (!parent.exists()) {
                        // A failed mkdirs is only logged; opening the output stream then fails and
                        // the error is rethrown.
                        if (!parent.mkdirs()) {
                            Log.w("SevenZip", "mkdirs failed for ${parent.absolutePath}")
                        }
                    }
                }

                var fileWriteError: Throwable? = null
                val out = try {
                    outFile.outputStream()
                } catch (e: Throwable) {
                    Log.w("SevenZip", "open output failed for ${outFile.absolutePath}", e)
                    // The rethrown error goes to the outer catch and becomes pending.
                    throw e
                }
                try {
                    while (true) {
                        buffer.clear()
                        try {
                            // A read failure marks the file as cut short. The partial file stays
                            // on disk but is never added to extracted.
                            Archive.readData(handle, buffer)
                        } catch (e: Throwable) {
                            Log.w("SevenZip", "readData failed for $safeName", e)
                            val detail = readErrorMessage(handle)
                            if (detail != null && isPasswordError(detail)) {
                                throwIfPasswordProtected(handle)
                            }
                            hadError = true
                            entryCutShort = true
                            warnMessage = detail ?: e.message
                            break
                        }

                        // flip：将 position 重置为 0，为 buffer.get() 读取做准备
                        buffer.flip()

                        val n: Int = buffer.remaining()
                        // A read that yields no bytes marks the end of this entry's data.
                        if (n <= 0) {
                            break
                        }

                        buffer.get(outputChunk, 0, n)
                        out.write(outputChunk, 0, n)

                        written += n.toLong()
                        // With 32768 bytes written and a total of 131072, the fraction is 0.25. It
                        // is clamped because header sizes can be smaller than the data actually
                        // written.
                        val fraction = (written.toDouble() / total.toDouble()).coerceIn(0.0, 1.0)
                        sendEvent(
                            "onProgress",
                            mapOf(
                                "fraction" to fraction,
                                "currentFile" to outFile.absolutePath,
                            )
                        )
                    }
                } catch (e: Throwable) {
                    // A write error is recorded here so the stream can still be closed before
                    // extraction stops.
                    fileWriteError = e
                } finally {
                    // 总是 flush + close
                    try { out.flush() } catch (_: Throwable) {}
                    try { out.close() } catch (_: Throwable) {}
                }

                if (fileWriteError != null) {
                    pending = fileWriteError
                    break
                }
                // 读取中断的文件不完整：不计入结果，并按损坏报错
                if (entryCutShort) break
                extracted.add(outFile.absolutePath)
            }
        } catch (e: Throwable) {
            // Any exception, including the password one, is held until the handle has been freed.
            pending = e
        } finally {
            try { Archive.readFree(handle) } catch (_: Throwable) {}
        }
        if (pending != null) {
            throw pending
        }
        // A recorded error fails extraction only if no file was completed or a file was cut short.
        // A header failure after complete files returns a partial result.
        if (hadError && (extracted.isEmpty() || entryCutShort)) {
            val msg = if (!warnMessage.isNullOrBlank()) {
                "Corrupted or damaged archive: $warnMessage"
            } else {
                "Corrupted or damaged archive"
            }
            throw IllegalStateException(msg)
        }
        // An archive that yields no files and whose magic bytes are unrecognised is reported as
        // corrupted. A recognised but empty archive returns an empty list.
        if (extracted.isEmpty() && detectFormat(srcPath) == "unknown") {
            throw IllegalStateException("Corrupted or damaged archive")
        }
        // 确保进度以 100% 收尾
        sendEvent("onProgress", mapOf("fraction" to 1.0))

        Log.i("SevenZip", "extract done: src=$srcPath dest=${dest.absolutePath} files=${extracted.size}")
        // durationMs is wall-clock time truncated to Int.
        return mapOf(
            "files" to extracted,
            "durationMs" to (System.currentTimeMillis() - started).toInt(),
        )
    }

    /**
     * Rereads the handle's error string, so it throws only if the current message still matches
     * isPasswordError.
     */
    private fun throwIfPasswordProtected(handle: Long) {
        readErrorMessage(handle)?.let { detail ->
            if (isPasswordError(detail)) {
                throw IllegalStateException("Password protected archive")
            }
        }
    }

    /**
     * This is a case-insensitive substring match; "Encrypted file is unsupported" matches through
     * "encrypt".
     */
    private fun isPasswordError(detail: String): Boolean {
        val lower = detail.lowercase()
        return lower.contains("passphrase") ||
            lower.contains("encrypt") ||
            lower.contains("password")
    }

    /**
     * 列出压缩包内的条目。
     * filetype 处理方式同 extractArchive。
     */
    private fun listEntries(srcUri: String): List<Map<String, Any?>> {
        // Unlike extraction, any header failure here throws, and no partial list is returned.
        // Paths are reported raw, without sanitizing.
        val srcPath = toLocalPath(srcUri)
        val handle = openArchive(srcPath)
        val entries = mutableListOf<Map<String, Any?>>()
        try {
            while (true) {
                val entry = try {
                    Archive.readNextHeader(handle)
                } catch (e: Throwable) {
                    throwIfPasswordProtected(handle)
                    throw IllegalStateException("Corrupted or damaged archive: ${readErrorMessage(handle) ?: e.message}")
                }
                if (entry == 0L) break

                val name = ArchiveEntry.pathnameUtf8(entry) ?: continue
                val isDir = (ArchiveEntry.filetype(entry) and 0xf000) == 0x4000
                // The size comes from header metadata and is reported as is.
                val size = ArchiveEntry.size(entry)
                entries.add(
                    mapOf(
                        "path" to name,
                        "isDirectory" to isDir,
                        "size" to size
                    )
                )
                // Skip failures are ignored; the next readNextHeader call then surfaces any real
                // problem.
                try { Archive.readDataSkip(handle) } catch (_: Throwable) {}
            }
        } finally {
            try { Archive.readFree(handle) } catch (_: Throwable) {}
        }
        return entries
    }

    /**
     * All filters and formats are enabled, so compressed tar and other libarchive formats open
     * too. The handle is freed if opening fails; otherwise the caller owns it and must call
     * readFree.
     */
    private fun openArchive(path: String): Long {
        val handle = Archive.readNew()
        Archive.readSupportFilterAll(handle)
        Archive.readSupportFormatAll(handle)
        try {
            Archive.readOpenFileName(handle, path.toByteArray(), 64 * 1024L)
        } catch (e: Throwable) {
            try { Archive.readFree(handle) } catch (_: Throwable) {}
            throw e
        }
        return handle
    }

    /**
     * 清理归档内条目路径：
     * - 反斜杠替换为 /
     * - 过滤 .. 和 . 防止目录穿越
     */
    private fun sanitizeEntryPath(raw: String): String {
        // "a\\..\\b/./c" becomes "a/b/c". A ".." segment is dropped rather than resolved, so
        // "x/../y" becomes "x/y" and no path can climb out of the destination.
        return raw
            .replace('\\', '/')
            .split('/')
            .filter { it.isNotEmpty() && it != ".." && it != "." }
            .joinToString("/")
    }
}
