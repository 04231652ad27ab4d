/*
 * Glide calls applyOptions and then registerComponents while it builds its singleton from this
 * manifest-named module. Only registerComponents does anything: it prepends a factory that loads
 * String models as ByteBuffers. The file-wide suppression covers the deprecated GlideModule
 * interface.
 */
@file:Suppress("DEPRECATION")

package datauri

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.module.GlideModule
import java.nio.ByteBuffer

/**
 * Named in AndroidManifest.xml, where Glide finds it when it starts: puts the data: URI loader
 * ahead of Glide's own loaders for String models.
 */
internal class DataUriGlideModule : GlideModule {
  override fun applyOptions(context: Context, builder: GlideBuilder) {
    // Glide's defaults stay.
  }

  override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
    // The cast is unchecked, so a factory of other types would fail only when Glide loads through
    // it.
    @Suppress("UNCHECKED_CAST")
    registry.prepend(String::class.java, ByteBuffer::class.java, DataUriLoaderFactory() as ModelLoaderFactory<String, ByteBuffer>)
  }
}
