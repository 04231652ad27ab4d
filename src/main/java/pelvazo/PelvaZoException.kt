/*
 * Coded errors raised by the PDF cover module: a write failure may carry its cause, while
 * permission, unreadable-document and no-pages failures carry only a message.
 */
package pelvazo

import expo.modules.kotlin.exception.CodedException

internal class PelvaZoException(cause: Throwable? = null) : CodedException("Failed to write the cover image", cause)

internal class PelvaZoPermissionException : CodedException("No permission to read the PDF")

internal class PelvaZoInvalidException : CodedException("The PDF can't be read or is damaged")

internal class PelvaZoEmptyException : CodedException("The PDF has no pages")
