// Stand-in for the device's PDF renderer (pdfium behind android.graphics.pdf), which Robolectric
// lacks: shadows that keep the framework's own PdfRenderer and PdfRenderer.Page logic and hand the
// parsing and drawing to Apache PDFBox. robolectric.properties names them for every Robolectric run.
package pdfrenderer

import android.graphics.Bitmap
import android.graphics.pdf.LoadParams
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class ShadowPdfProcessor {
  @RealObject
  private lateinit var processor: Any

  /** Opens the document; one that PDFBox can't parse throws IOException, as pdfium's does. */
  @Implementation
  fun create(input: ParcelFileDescriptor, params: LoadParams?) {
    // The stream is left open: closing it would close the caller's descriptor.
    val bytes = FileInputStream(input.fileDescriptor).apply { channel.position(0) }.readBytes()
    // params is ignored, so a password in LoadParams is never tried; the framework passes it on to
    // pdfium.
    val document = try {
      Loader.loadPDF(bytes)
    } catch (error: InvalidPasswordException) {
      throw SecurityException("Password required to access document")
    }
    val proxy = ReflectionHelpers.callConstructor(
      Class.forName("android.graphics.pdf.PdfDocumentProxy"),
      ClassParameter.from(Long::class.javaPrimitiveType, 0L),
      ClassParameter.from(Int::class.javaPrimitiveType, document.numberOfPages)
    )
    Shadow.extract<ShadowPdfDocumentProxy>(proxy).document = document
    ReflectionHelpers.setField(processor, "mPdfDocument", proxy)
  }
}

@Implements(className = "android.graphics.pdf.PdfDocumentProxy", isInAndroidSdk = false)
class ShadowPdfDocumentProxy {
  lateinit var document: PDDocument

  /** Width in points, as the page is shown (after its rotation). */
  @Implementation
  fun getPageWidth(page: Int): Int = pageSize(page).first

  @Implementation
  fun getPageHeight(page: Int): Int = pageSize(page).second

  /**
   * Draws the page through [transform] (an android.graphics.Matrix's values, from page points to
   * bitmap pixels) inside the clip, on top of what the bitmap holds.
   */
  @Implementation
  fun render(
    page: Int, bitmap: Bitmap, clipLeft: Int, clipTop: Int, clipRight: Int, clipBottom: Int,
    transform: FloatArray, renderMode: Int, renderAnnotations: Int, renderFormFields: Boolean
  ): Boolean {
    val width = bitmap.width
    val height = bitmap.height
    // PDFBox clears the area that it draws on, so it draws on a transparent layer.
    val layer = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val graphics = layer.createGraphics()
    graphics.background = Color(0, 0, 0, 0)
    graphics.clipRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop)
    graphics.transform(AffineTransform(transform[0], transform[3], transform[1], transform[4], transform[2], transform[5]))
    // renderMode, renderAnnotations and renderFormFields are not passed to PDFBox, unlike pdfium,
    // which honours them.
    PDFRenderer(document).renderPageToGraphics(page, graphics, 1f)
    graphics.dispose()

    val drawn = layer.getRGB(0, 0, width, height, null, 0, width)
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    for (i in pixels.indices) pixels[i] = over(drawn[i], pixels[i])
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    return true
  }

  @Implementation
  fun destroy() = document.close()

  private fun pageSize(index: Int): Pair<Int, Int> {
    val page = document.getPage(index)
    val box = page.cropBox
    val size = box.width.toInt() to box.height.toInt()
    return if (page.rotation % 180 == 0) size else size.second to size.first
  }

  /** [source] laid over [destination], both ARGB. */
  private fun over(source: Int, destination: Int): Int {
    val alpha = source ushr 24
    if (alpha == 0) return destination
    if (alpha == 255) return source
    fun channel(shift: Int) = (((source shr shift) and 0xFF) * alpha + ((destination shr shift) and 0xFF) * (255 - alpha)) / 255
    val outAlpha = alpha + (destination ushr 24) * (255 - alpha) / 255
    return (outAlpha shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
  }
}
