// Stand-in for expo-modules-core (Expo's module runtime), which runs only inside a React Native app:
// the members that this project's modules call, and no more.
package expo.modules.kotlin.exception

/**
 * Has no error code, unlike Expo's CodedException.
 */
open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause)

object Exceptions {
  class ReactContextLost : CodedException("The React context has been lost")
}
