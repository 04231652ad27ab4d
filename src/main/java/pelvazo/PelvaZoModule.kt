package pelvazo

import Vb.i_2
import Vb.j_2
import Vb.n_2
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import expo.modules.kotlin.exception.l_2
import hc.A_2
import ic.g_2
import ic.h_2
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.reflect.typeOf

class PelvaZoModule : Yb.c_2() {
  override fun d(): Yb.e_2 {
    val sectionName = javaClass.toString() + ".ModuleDefinition"
    // Paired with the call in the finally block, which runs even if building the definition
    // throws.
    Z2.a_2.c("[ExpoModulesCore] $sectionName")
    try {
      val builder = Yb.d_2(this)
      builder.r("PdfUtils")
      val converters: A_2 = builder.m()

      // Argument types: use the cached converter type when present, otherwise build one
      val pdfUriType = hc.c_2.a_5.a()[Pair(Uri::class, false)] as hc.b_2?
        ?: hc.b_2(
          runCatching { ic.d_2(h_2.a(Pc.s_2.h(Uri::class.java, false, null)), { typeOf<Uri>() }) }.getOrNull()
            ?: g_2.c(typeOf<Uri>()),
          converters
        )
      val destinationUriType = hc.c_2.a_5.a()[Pair(Uri::class, false)] as hc.b_2?
        ?: hc.b_2(
          runCatching { ic.d_2(h_2.a(Pc.s_2.h(Uri::class.java, false, null)), { typeOf<Uri>() }) }.getOrNull()
            ?: g_2.c(typeOf<Uri>()),
          converters
        )
      // Nullable, so callers may omit maxWidth; the body then uses 1080.
      val maxWidthType = hc.c_2.a_5.a()[Pair(Double::class, true)] as hc.b_2?
        ?: hc.b_2(
          runCatching { ic.d_2(h_2.a(Pc.s_2.k), { typeOf<Double?>() }) }.getOrNull()
            ?: g_2.c(typeOf<Double?>()),
          converters
        )
      val argumentTypes = arrayOf(pdfUriType, destinationUriType, maxWidthType)

      // Destructuring follows the argumentTypes order: pdfUri, destinationUri, maxWidth.
      val body: (Array<Any?>) -> Map<String, Any> = { (pdfUri, destinationUri, maxWidth) ->
        renderCoverImage(pdfUri as Uri, destinationUri as Uri, (maxWidth as Double?) ?: 1080.0)
      }

      val function: Vb.s_2 = when (Map::class.java as Class<*>) {
        Int::class.javaPrimitiveType -> Vb.l_2("extractCoverAsync", argumentTypes, body)
        Boolean::class.javaPrimitiveType -> Vb.h_2("extractCoverAsync", argumentTypes, body)
        Double::class.javaPrimitiveType -> i_2("extractCoverAsync", argumentTypes, body)
        Float::class.javaPrimitiveType -> j_2("extractCoverAsync", argumentTypes, body)
        String::class.java -> n_2("extractCoverAsync", argumentTypes, body)
        else -> Vb.s_2("extractCoverAsync", argumentTypes, body)
      }
      builder.k().put("extractCoverAsync", function)
      return builder.t()
    } finally {
      Z2.a_2.f()
    }
  }

  private fun renderCoverImage(pdfUri: Uri, destinationUri: Uri, maxWidth: Double): Map<String, Any> {
    val fileDescriptor = openPdfDescriptor(pdfUri)

    // use closes the descriptor even when the PdfRenderer constructor throws.
    return fileDescriptor.use {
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

        // Only the first page is rendered, but the total pageCount is still returned.
        renderer.openPage(0).use { page ->
          if (page.width <= 0 || page.height <= 0) {
            throw PelvaZoInvalidException()
          }

          // Example: a 612×792 page with maxWidth 1080 gives scale ≈1.765 and a 1080×1397 bitmap;
          // smaller pages are scaled up.
          val scale = maxWidth / page.width
          // Fractional widths are truncated; maxWidth below 1 gives width 0, which createBitmap
          // rejects.
          val width = maxWidth.toInt()
          val height = (page.height * scale).toInt()

          val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
          // Without this, areas the page leaves unpainted stay transparent, which JPEG cannot
          // store.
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
      // Content URIs go through the ContentResolver; any other scheme is read as a plain file
      // path.
      if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
        val context = a().B() ?: throw l_2()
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
    // Only the path is used; the URI scheme is ignored.
    val destinationPath = destinationUri.path ?: throw PelvaZoException()
    val destinationFile = File(destinationPath)
    // If creating the directories fails, the FileOutputStream constructor throws and is reported
    // below.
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
