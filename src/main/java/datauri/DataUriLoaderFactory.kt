package datauri

import U3.o_2
import U3.r_2

internal class DataUriLoaderFactory : o_2 {
  /**
   * The loader keeps no state, so a new instance each call is enough.
   */
  override fun e(factories: r_2) = DataUriModelLoader()

  override fun d() {
    // Do nothing
  }
}
