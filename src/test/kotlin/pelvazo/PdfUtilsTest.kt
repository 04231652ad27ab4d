/*
 * Exercises PdfUtils.extractCoverAsync through ExampleHost on PDFs that PDFBox writes into a
 * temporary folder. One test checks the reported sizes and the pixels of the cover JPEG; the other
 * checks the module's exception types for unreadable, empty and unwritable cases.
 */
package pelvazo

import example.ExampleHost
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.Color
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PdfUtilsTest {
  @get:Rule
  val temp = TemporaryFolder()

  private val modules = ExampleHost.loadModules(RuntimeEnvironment.getApplication()) { _, _ -> }

  private fun extractCover(vararg arguments: String) =
    ExampleHost.call(modules, "PdfUtils", "extractCoverAsync", arguments.toList())

  /** A PDF of [pages] letter pages (612×792 points); the first has a red square at x 100-300, y 100-300 from the top. */
  private fun pdf(pages: Int) = temp.newFile().also { file ->
    PDDocument().use { document ->
      repeat(pages) { document.addPage(PDPage()) }
      if (pages > 0) {
        PDPageContentStream(document, document.getPage(0)).use {
          it.setNonStrokingColor(Color.RED)
          // PDF y runs up from the bottom, so y 492 to 692 on a 792-point page is 100 to 300 down
          // from the top.
          it.addRect(100f, 492f, 200f, 200f)
          it.fill()
        }
      }
      document.save(file)
    }
  }

  @Test
  fun extractCoverAsyncRendersTheFirstPageToAJpeg() {
    // covers/ doesn't exist yet, so the call has to create it.
    val cover = File(temp.root, "covers/cover.jpg")

    // 306 pixels is half the 612-point width, so the height is half of 792, which is 396.
    val result = extractCover(pdf(2).path, "file://${cover.path}", "306")

    assertEquals(mapOf("pageCount" to 2, "width" to 306, "height" to 396), result)
    val image = ImageIO.read(cover)
    assertEquals(306 to 396, image.width to image.height)
    // At half scale the square spans pixels 50 to 150, so (100, 100) lies inside it and (200, 300)
    // outside. The loose colour thresholds allow for JPEG error.
    val inside = Color(image.getRGB(100, 100))
    assertTrue(inside.red > 200 && inside.green < 50 && inside.blue < 50)
    val outside = Color(image.getRGB(200, 300))
    assertTrue(outside.red > 240 && outside.green > 240 && outside.blue > 240)
  }

  @Test
  fun extractCoverAsyncFailsWithTheModulesOwnErrors() {
    val cover = File(temp.root, "cover.jpg").path
    val text = temp.newFile("text.pdf").also { it.writeText("not a PDF") }

    assertThrows(PelvaZoInvalidException::class.java) { extractCover(text.path, cover) }
    assertThrows(PelvaZoEmptyException::class.java) { extractCover(pdf(0).path, cover) }
    val notAFolder = temp.newFile("file")
    // A plain file stands where the cover's folder should be, so writing fails. assertThrows also
    // accepts any subclass of PelvaZoException.
    assertThrows(PelvaZoException::class.java) { extractCover(pdf(1).path, File(notAFolder, "cover.jpg").path) }
  }
}
