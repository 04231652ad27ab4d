/*
 * Tests the SevenZip module's listAsync, formatOfAsync and extractAsync through ExampleHost, on
 * archives written with Commons Compress. The callback given to loadModules appends each event
 * body to events, so progress can be checked after a call returns. One test also builds
 * app.archive.SevenZipModule directly and expects the same error from it as from the listed
 * module.
 */
package sevenzip

import example.ExampleHost
import expo.modules.kotlin.AppContext
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveOutputStream
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Random

@RunWith(RobolectricTestRunner::class)
class SevenZipModuleTest {
  @get:Rule
  val temp = TemporaryFolder()

  /**
   * This is a new list per test instance, so no test sees another test's events.
   */
  private val events = mutableListOf<Map<String, Any?>?>()
  private val modules = ExampleHost.loadModules(RuntimeEnvironment.getApplication()) { _, body -> events += body }

  private fun call(function: String, vararg arguments: String) =
    ExampleHost.call(modules, "SevenZip", function, arguments.toList())

  /** A 7z of docs/, docs/sub/n.txt (100000 bytes) and a.txt. */
  private fun nested7z(password: String? = null) = temp.newFile().also { file ->
    val output = if (password == null) SevenZOutputFile(file) else SevenZOutputFile(file, password.toCharArray())
    // docs gets a directory entry but docs/sub gets none, so extraction has to create docs/sub
    // from the file's path.
    output.use {
      it.putArchiveEntry(it.createArchiveEntry(temp.newFolder(), "docs"))
      it.closeArchiveEntry()
      it.putArchiveEntry(it.createArchiveEntry(temp.newFile(), "docs/sub/n.txt"))
      // Writes 100000 bytes cycling through 0 to 250.
      it.write(ByteArray(100_000) { i -> (i % 251).toByte() })
      it.closeArchiveEntry()
      it.putArchiveEntry(it.createArchiveEntry(temp.newFile(), "a.txt"))
      it.write("hello".toByteArray())
      it.closeArchiveEntry()
    }
  }

  /**
   * A null content writes an entry with no body.
   */
  private fun <E : ArchiveEntry> write(output: ArchiveOutputStream<E>, entries: Map<E, String?>) = output.use {
    for ((entry, content) in entries) {
      it.putArchiveEntry(entry)
      content?.let { text -> it.write(text.toByteArray()) }
      it.closeArchiveEntry()
    }
  }

  /**
   * Tar sizes come from the string's length, which matches its byte count only for ASCII text, as
   * every caller here gives.
   */
  private fun tarGz(name: String, entries: Map<String, String>) = temp.newFile(name).also { file ->
    write(TarArchiveOutputStream(GzipCompressorOutputStream(file.outputStream())), entries.entries.associate { (path, content) ->
      TarArchiveEntry(path).apply { size = content.length.toLong() } to content
    })
  }

  @Test
  fun extractAsyncWritesNestedFilesAndReportsProgress() {
    val destination = File(temp.root, "out")
    val result = call("extractAsync", nested7z().path, "file://${destination.path}") as Map<*, *>

    assertEquals(100_000L, File(destination, "docs/sub/n.txt").length())
    assertEquals("hello", File(destination, "a.txt").readText())
    // Only files are listed, in archive order; the docs directory is not.
    assertEquals(listOf(File(destination, "docs/sub/n.txt").path, File(destination, "a.txt").path), result["files"])
    val fractions = events.map { it!!["fraction"] as Double }
    assertTrue(fractions.size > 2)
    // Fractions never go down, and the last event is exactly 1.0.
    assertEquals(fractions.sorted(), fractions)
    assertEquals(mapOf("fraction" to 1.0), events.last())
  }

  @Test
  fun listAsyncGivesRawEntriesInArchiveOrder() {
    val zip = temp.newFile("list.zip")
    // dir/./b.txt is not normalized, and listAsync must return it as written.
    write(ZipArchiveOutputStream(zip), mapOf(ZipArchiveEntry("dir/") to null, ZipArchiveEntry("dir/./b.txt") to "four", ZipArchiveEntry("a.txt") to "1"))

    // Sizes are Long, so 0L and not 0 is needed for the maps to be equal.
    assertEquals(
      listOf(
        mapOf("path" to "dir/", "isDirectory" to true, "size" to 0L),
        mapOf("path" to "dir/./b.txt", "isDirectory" to false, "size" to 4L),
        mapOf("path" to "a.txt", "isDirectory" to false, "size" to 1L)
      ),
      call("listAsync", zip.path)
    )
  }

  @Test
  fun formatOfAsyncReadsTheFirstBytes() {
    val zip = temp.newFile("a.zip").also { write(ZipArchiveOutputStream(it), mapOf(ZipArchiveEntry("a.txt") to "a")) }
    // Holds only the eight signature bytes, so the format must be read from the start of the file.
    val rar = temp.newFile("a.bin").also { it.writeBytes("Rar!\u001a\u0007\u0000\u0000".toByteArray()) }
    // Gives a .7z name to plain text, so the content, not the extension, decides the format.
    val text = temp.newFile("a.7z").also { it.writeText("not an archive") }

    assertEquals("7z", call("formatOfAsync", "file://${nested7z().path}"))
    assertEquals("zip", call("formatOfAsync", zip.path))
    assertEquals("rar", call("formatOfAsync", rar.path))
    assertEquals("unknown", call("formatOfAsync", text.path))
  }

  @Test
  fun extractAsyncRejectsEncryptedAndDamagedArchives() {
    val destination = File(temp.root, "out").path
    val encrypted = assertThrows(IllegalStateException::class.java) { call("extractAsync", nested7z("secret").path, destination) }
    assertEquals("Password protected archive", encrypted.message)

    // 7z keeps its header at the end of the file, so the first half alone can't be read.
    val truncated = temp.newFile("truncated.7z").also { it.writeBytes(nested7z().readBytes().let { bytes -> bytes.copyOf(bytes.size / 2) }) }
    val damaged = assertThrows(IllegalStateException::class.java) { call("extractAsync", truncated.path, destination) }
    assertTrue(damaged.message, damaged.message!!.startsWith("Corrupted or damaged archive: "))

    // a.txt is whole, big.txt is cut mid-body: both versions of the module fail, listing no partial file.
    val body = Random(1).let { random -> String(CharArray(200_000) { 'a' + random.nextInt(26) }) }
    // The seeded random letters give the same body on every run and compress poorly. As a result,
    // the first half of the gzip still ends inside big.txt.
    val cut = tarGz("cut.tar.gz", mapOf("a.txt" to "hello", "big.txt" to body)).apply { writeBytes(readBytes().let { it.copyOf(it.size / 2) }) }
    // Built directly rather than from the config file, with an AppContext that drops every event.
    val older = app.archive.SevenZipModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication()) { _, _ -> } }
    for (sevenZip in listOf(modules, mapOf("SevenZip" to older.definition()))) {
      val cutShort = assertThrows(IllegalStateException::class.java) { ExampleHost.call(sevenZip, "SevenZip", "extractAsync", listOf(cut.path, destination)) }
      assertTrue(cutShort.message, cutShort.message!!.startsWith("Corrupted or damaged archive: "))
    }
  }

  @Test
  fun extractAsyncKeepsDotDotEntriesInsideTheDestination() {
    // Each .. segment is dropped: ../escape.txt lands at escape.txt and a/../../b.txt at a/b.txt.
    val archive = tarGz("escape.tar.gz", mapOf("../escape.txt" to "up", "a/../../b.txt" to "b"))
    val destination = File(temp.root, "deep/out")

    call("extractAsync", archive.path, destination.path)

    assertEquals("up", File(destination, "escape.txt").readText())
    assertEquals("b", File(destination, "a/b.txt").readText())
    // deep/escape.txt is where ../escape.txt would land if the .. were kept.
    assertFalse(File(temp.root, "deep/escape.txt").exists())
  }
}
