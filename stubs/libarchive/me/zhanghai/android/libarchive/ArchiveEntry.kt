// Replacement for me.zhanghai.android.libarchive (see Archive.kt): the entry members that this
// project's modules call.
package me.zhanghai.android.libarchive

object ArchiveEntry {
  private const val AE_IFREG = 0x8000
  private const val AE_IFDIR = 0x4000

  fun pathnameUtf8(entry: Long): String? = Archive.entry(entry).pathname

  /**
   * Links and other special entries come out as regular files here, where libarchive gives their
   * own type.
   */
  fun filetype(entry: Long): Int = if (Archive.entry(entry).isDirectory) AE_IFDIR else AE_IFREG

  /** The unpacked size from the header; 0 when the header has none, as libarchive gives it. */
  fun size(entry: Long): Long = Archive.entry(entry).size.coerceAtLeast(0)

  fun isEncrypted(entry: Long): Boolean = Archive.entry(entry).isEncrypted
}
