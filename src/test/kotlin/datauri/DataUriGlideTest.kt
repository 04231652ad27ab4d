/*
 * Writes a PNG, sends it as a data: URI through Glide via ExampleHost.loadImage under Robolectric,
 * and checks the size of the bitmap that comes back.
 */
package datauri

import com.bumptech.glide.Glide
import example.ExampleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class DataUriGlideTest {
  /**
   * Resets the Glide singleton so that the next test builds it again.
   */
  @After
  fun tearDown() = Glide.tearDown()

  @Test
  fun glideDecodesADataUriThatOnlyTheProjectsLoaderTakes() {
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }
    // Glide's built-in data URL loader takes only data:image strings, so this MIME type leaves the
    // decoding to the prepended loader.
    val uri = "data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(png.toByteArray())

    val bitmap = ExampleHost.loadImage(RuntimeEnvironment.getApplication(), uri)

    assertEquals(40 to 20, bitmap.width to bitmap.height)
  }
}
