package datauri

import android.util.Base64
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import java.net.URLDecoder
import java.nio.ByteBuffer

/**
 * Decodes the given data URI and passes the data to the callback.
 *
 * @param dataUri in the format `data:[<media type>][;base64],<data>`
 */
internal class DataUriFetcher(private val dataUri: String) : DataFetcher<ByteBuffer> {
  override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in ByteBuffer>) {
    // Everything after the first comma is decoded, as Base64 when ";base64" ends the part before
    // it and as percent-encoded bytes otherwise; with no comma, indexOf gives -1 and
    // the whole string is decoded.
    val rawData = try {
      if (dataUri.substringBefore(',', "").endsWith(";base64", ignoreCase = true)) {
        Base64.decode(
          dataUri.substring(dataUri.indexOf(',') + 1),
          Base64.DEFAULT
        )
      } else {
        URLDecoder.decode(dataUri.substring(dataUri.indexOf(',') + 1).replace("+", "%2B"), "ISO-8859-1")
          .toByteArray(Charsets.ISO_8859_1)
      }
    } catch (e: IllegalArgumentException) {
      callback.onLoadFailed(e)
      return
    }

    // The buffer wraps the decoded array directly, without copying.
    callback.onDataReady(
      ByteBuffer.wrap(rawData)
    )
  }

  /**
   * Decoding finishes inside loadData, so there is nothing to release or interrupt.
   */
  override fun cleanup() {
    // Do nothing
  }

  override fun cancel() {
    // Do nothing
  }

  override fun getDataClass() = ByteBuffer::class.java

  override fun getDataSource() = DataSource.LOCAL
}
