package datauri

import android.util.Base64
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher
import java.nio.ByteBuffer

/**
 * Decodes the given data URI and passes the data to the callback.
 *
 * @param dataUri in the format `data:[<media type>][;base64],<data>`
 */
internal class DataUriFetcher(private val dataUri: String) : DataFetcher<ByteBuffer> {
  override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in ByteBuffer>) {
    // Everything after the first comma is decoded as Base64; with no comma, indexOf gives -1 and
    // the whole string is decoded.
    val rawData = Base64.decode(
      dataUri.substring(dataUri.indexOf(',') + 1),
      Base64.DEFAULT
    )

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
