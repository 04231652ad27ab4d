// Replacement for me.zhanghai.android.libarchive, whose work is done by native code built for Android
// alone: the members that this project's modules call, with libarchive's handles and calling pattern,
// handing the reading on to Apache Commons Compress (7z, zip, tar and compressed tars) and junrar (rar).
package me.zhanghai.android.libarchive

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object Archive {
  private val archives = ConcurrentHashMap<Long, ArchiveReader>()
  private val entries = ConcurrentHashMap<Long, Entry>()
  private val nextHandle = AtomicLong(1)

  fun readNew(): Long = nextHandle.getAndIncrement().also { archives[it] = ArchiveReader() }

  /** Every filter that the replacement knows is always on. */
  fun readSupportFilterAll(archive: Long) {}

  /** Every format that the replacement knows is always on. */
  fun readSupportFormatAll(archive: Long) {}

  /** Opens the file; its format is read at the first header, as libarchive does. */
  fun readOpenFileName(archive: Long, fileName: ByteArray, blockSize: Long) {
    // blockSize is ignored here, while libarchive reads the file in blocks of that size.
    val file = File(String(fileName, Charsets.UTF_8))
    val reader = reader(archive)
    reader.guard {
      if (!file.isFile || !file.canRead()) throw IOException("Failed to open '${file.path}'")
      reader.file = file
    }
  }

  /** The next entry's handle, or 0 at the end of the archive. */
  fun readNextHeader(archive: Long): Long {
    val reader = reader(archive)
    reader.entry?.let { entries.remove(it) }
    reader.entry = null
    val entry = reader.guard { reader.nextEntry() } ?: return 0
    return nextHandle.getAndIncrement().also {
      entries[it] = entry
      reader.entry = it
    }
  }

  /** Writes the entry's next bytes into [buffer] from its position, and nothing at the entry's end. */
  fun readData(archive: Long, buffer: ByteBuffer) {
    val reader = reader(archive)
    reader.guard { reader.readData(buffer) }
  }

  fun readDataSkip(archive: Long) {
    val reader = reader(archive)
    reader.guard { reader.closeData() }
  }

  fun errorString(archive: Long): ByteArray? = reader(archive).error?.toByteArray(Charsets.UTF_8)

  fun readFree(archive: Long) {
    val reader = archives.remove(archive) ?: return
    reader.entry?.let { entries.remove(it) }
    reader.close()
  }

  internal fun entry(handle: Long) = entries[handle] ?: throw IllegalArgumentException("No entry $handle")

  private fun reader(archive: Long) = archives[archive] ?: throw IllegalArgumentException("No archive $archive")
}
