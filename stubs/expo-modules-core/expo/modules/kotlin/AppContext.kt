// Stand-in for expo-modules-core (Expo's module runtime), which runs only inside a React Native app:
// the members that this project's modules call, and no more.
package expo.modules.kotlin

import android.content.Context

/**
 * What the host hands each module: the app's context and where the module's events go.
 */
class AppContext(
  val reactContext: Context?,
  val onEvent: (name: String, body: Map<String, Any?>?) -> Unit
)
