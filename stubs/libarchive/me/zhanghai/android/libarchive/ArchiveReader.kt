// Replacement for me.zhanghai.android.libarchive (see Archive.kt): one open archive, read by Apache
// Commons Compress or junrar.
package me.zhanghai.android.libarchive

import com.github.junrar.rarfile.FileHeader
import org.apache.commons.compress.archivers.ArchiveException
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import org.apache.commons.compress.archivers.sevenz.SevenZMethod
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.apache.commons.io.input.CloseShieldInputStream
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import com.github.junrar.Archive as RarArchive

internal class Entry(val pathname: String, val isDirectory: Boolean, val size: Long, val isEncrypted: Boolean)

internal class ArchiveReader : Closeable {
  var file: File? = null
  var entry: Long? = null
  /** The last failure's reason, as libarchive's error string gives it. */
  var error: String? = null
  private var format: FormatReader? = null
  private var data: InputStream? = null
  private var chunk = ByteArray(0)

  /** Runs [block]; a failure is kept as the error string and thrown as an IOException. */
  fun <T> guard(block: () -> T): T = try {
    block()
  } catch (e: Exception) {
    val reason = e.message ?: e.javaClass.simpleName
    error = reason
    throw IOException(reason, e)
  }

  /** The next entry; the format is chosen from the file's content the first time. */
  fun nextEntry(): Entry? {
    closeData()
    val format = format ?: openFormat(file ?: throw IOException("Archive not open")).also { format = it }
    return format.next()
  }

  fun readData(buffer: ByteBuffer) {
    val stream = data ?: (format ?: throw IOException("No entry")).data().also { data = it }
    val length = buffer.remaining()
    if (chunk.size < length) chunk = ByteArray(length)
    val read = stream.read(chunk, 0, length)
    if (read > 0) buffer.put(chunk, 0, read)
  }

  fun closeData() {
    data?.close()
    data = null
  }

  override fun close() {
    runCatching { closeData() }
    format?.close()
  }

  private fun openFormat(file: File): FormatReader {
    val input = BufferedInputStream(file.inputStream())
    try {
      // Formats that Commons Compress can't detect, such as ISO 9660, CAB or LHA, fall through to
      // the RAR check and fail, though libarchive reads them.
      when (val format = try { ArchiveStreamFactory.detect(input) } catch (e: ArchiveException) { null }) {
        ArchiveStreamFactory.SEVEN_Z -> return SevenZReader(file).also { input.close() }
        ArchiveStreamFactory.ZIP -> return ZipReader(file).also { input.close() }
        null -> {}
        else -> return StreamReader(ArchiveStreamFactory().createArchiveInputStream(format, input))
      }
      val compression = try { CompressorStreamFactory.detect(input) } catch (e: CompressorException) { null }
      if (compression != null) {
        val decompressed = CompressorStreamFactory().createCompressorInputStream(compression, input)
        return StreamReader(ArchiveStreamFactory().createArchiveInputStream(BufferedInputStream(decompressed)))
      }
      // junrar takes the rest; it is given only files that begin as a RAR archive does.
      val signature = ByteArray(4)
      input.read(signature)
      input.close()
      if (String(signature, Charsets.ISO_8859_1) != "Rar!") throw IOException("Unrecognized archive format")
      // junrar can't read RAR 5 archives, which libarchive can.
      return RarReader(file)
    } catch (e: Exception) {
      input.close()
      throw e
    }
  }
}

private interface FormatReader : Closeable {
  /** The next entry, or null at the end. */
  fun next(): Entry?

  /** The current entry's data. */
  fun data(): InputStream
}

private class SevenZReader(file: File) : FormatReader {
  private val archive = SevenZFile.builder().setFile(file).get()

  override fun next() = archive.nextEntry?.let { entry ->
    val encrypted = entry.contentMethods?.any { it.method == SevenZMethod.AES256SHA256 } == true
    Entry(entry.name, entry.isDirectory, entry.size, encrypted)
  }

  override fun data(): InputStream = object : InputStream() {
    override fun read() = archive.read()

    override fun read(b: ByteArray, off: Int, len: Int) = archive.read(b, off, len)
  }

  override fun close() = archive.close()
}

private class ZipReader(file: File) : FormatReader {
  private val archive = ZipFile.builder().setFile(file).get()
  private val entries = archive.entriesInPhysicalOrder.iterator()
  private var current: ZipArchiveEntry? = null

  override fun next() = (if (entries.hasNext()) entries.next() else null).also { current = it }?.let {
    Entry(it.name, it.isDirectory, it.size, it.generalPurposeBit.usesEncryption())
  }

  override fun data(): InputStream = archive.getInputStream(current)

  override fun close() = archive.close()
}

private class RarReader(file: File) : FormatReader {
  private val archive = RarArchive(file)
  private var current: FileHeader? = null

  override fun next() = archive.nextFileHeader().also { current = it }?.let {
    Entry(it.fileName, it.isDirectory, it.fullUnpackSize, it.isEncrypted)
  }

  override fun data(): InputStream = archive.getInputStream(current)

  override fun close() = archive.close()
}

private class StreamReader(private val archive: ArchiveInputStream<*>) : FormatReader {
  override fun next() = archive.nextEntry?.let { Entry(it.name, it.isDirectory, it.size, false) }

  override fun data(): InputStream = CloseShieldInputStream.wrap(archive)

  override fun close() = archive.close()
}
