/*
 * Hands Glide a new DataUriModelLoader on each build call; the factory keeps no state, so teardown
 * releases nothing.
 */
package datauri

import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.nio.ByteBuffer

internal class DataUriLoaderFactory : ModelLoaderFactory<Any, ByteBuffer> {
  override fun build(factories: MultiModelLoaderFactory) = DataUriModelLoader()

  override fun teardown() {
    // Do nothing
  }
}
