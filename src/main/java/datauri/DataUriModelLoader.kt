/*
 * Claims string models that begin with "data:" and builds load data whose fetcher is a
 * DataUriFetcher.
 */
package datauri

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey
import java.nio.ByteBuffer

internal class DataUriModelLoader : ModelLoader<Any, ByteBuffer> {
  override fun buildLoadData(model: Any, width: Int, height: Int, options: Options) = buildLoadDataForString(model as String, width, height, options)

  override fun handles(model: Any) = isDataUri(model as String)

  fun buildLoadDataForString(model: String, width: Int, height: Int, options: Options): ModelLoader.LoadData<ByteBuffer> {
    // The cache key is the whole URI string, so identical data URIs share one cached entry.
    return ModelLoader.LoadData(
      ObjectKey(model),
      DataUriFetcher(model)
    )
  }

  fun isDataUri(model: String) = model.startsWith("data:")
}
