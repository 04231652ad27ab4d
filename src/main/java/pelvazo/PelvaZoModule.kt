/*
 * Exposes an async function that renders a PDF's first page to a JPEG cover file and returns the
 * page count and image size. The descriptor, renderer and page sit in nested use blocks, so each
 * is closed in reverse order even when a later step throws.
 */
package pelvazo

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PelvaZoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PdfUtils")

    // A null maxWidth falls back to 1080.
    AsyncFunction("extractCoverAsync") { pdfUri: Uri, destinationUri: Uri, maxWidth: Double? ->
      renderCoverImage(pdfUri, destinationUri, maxWidth ?: 1080.0)
    }
  }

  private fun renderCoverImage(pdfUri: Uri, destinationUri: Uri, maxWidth: Double): Map<String, Any> {
    val fileDescriptor = openPdfDescriptor(pdfUri)

    return fileDescriptor.use {
      // PdfRenderer throws SecurityException for password-protected files, reported here as a
      // permission error, and IOException for data it cannot parse.
      val pdfRenderer = try {
        PdfRenderer(fileDescriptor)
      } catch (error: SecurityException) {
        throw PelvaZoPermissionException()
      } catch (error: IOException) {
        throw PelvaZoInvalidException()
      }

      pdfRenderer.use { renderer ->
        if (renderer.pageCount == 0) {
          throw PelvaZoEmptyException()
        }

        renderer.openPage(0).use { page ->
          if (page.width <= 0 || page.height <= 0) {
            throw PelvaZoInvalidException()
          }

          // The height keeps the page's aspect ratio: a 612x792 page at width 1080 gives a scale
          // of about 1.765 and a height of 1397 after truncation.
          val scale = maxWidth / page.width
          val width = maxWidth.toInt()
          val height = (page.height * scale).toInt()

          val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
          // The bitmap is filled white first, so areas the page leaves transparent come out white
          // in the JPEG, which has no alpha channel.
          bitmap.eraseColor(Color.WHITE)

          page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
          writeCoverImage(bitmap, destinationUri)
          bitmap.recycle()

          mapOf(
            "pageCount" to renderer.pageCount,
            "width" to width,
            "height" to height
          )
        }
      }
    }
  }

  private fun openPdfDescriptor(uri: Uri): ParcelFileDescriptor {
    return try {
      // Content URIs are opened through the app's content resolver, which needs a live React
      // context; any other scheme is read as a plain file path.
      if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
        val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
        return context.contentResolver.openFileDescriptor(uri, "r")
          ?: throw PelvaZoInvalidException()
      }

      val path = uri.path ?: throw PelvaZoInvalidException()
      ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    } catch (error: IOException) {
      throw PelvaZoInvalidException()
    }
  }

  private fun writeCoverImage(bitmap: Bitmap, destinationUri: Uri) {
    val destinationPath = destinationUri.path ?: throw PelvaZoException()
    val destinationFile = File(destinationPath)
    // Creates any missing parent directories; if that fails, opening the stream raises an
    // IOException, which becomes a PelvaZoException below.
    destinationFile.parentFile?.mkdirs()

    try {
      FileOutputStream(destinationFile).use { outputStream ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
      }
    } catch (error: IOException) {
      throw PelvaZoException(error)
    }
  }
}
