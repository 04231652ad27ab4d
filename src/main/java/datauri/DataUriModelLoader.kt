package datauri

import O3.h_2
import U3.n_2
import java.nio.ByteBuffer

internal class DataUriModelLoader : n_2<Any, ByteBuffer> {
  /**
   * Both overrides cast the model to String, so a non-String model throws ClassCastException.
   */
  override fun b(model: Any, width: Int, height: Int, options: h_2) = buildLoadDataForString(model as String, width, height, options)

  override fun a(model: Any) = isDataUri(model as String)

  fun buildLoadDataForString(model: String, width: Int, height: Int, options: h_2): n_2.a_2<ByteBuffer> {
    return n_2.a_2(
      j4.c_2(model),
      DataUriFetcher(model)
    )
  }

  /**
   * The prefix match is case-sensitive.
   */
  fun isDataUri(model: String) = model.startsWith("data:")
}
