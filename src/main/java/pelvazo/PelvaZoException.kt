package pelvazo

import expo.modules.kotlin.exception.CodedException

/**
 * The cause, when given, keeps the underlying IOException from the write.
 */
internal class PelvaZoException(cause: Throwable? = null) : CodedException("Failed to write the cover image", cause)
