// Stand-in for expo-modules-core (Expo's module runtime), which runs only inside a React Native app:
// the members that this project's modules call, and no more.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

abstract class Module {
  /** Set by the host before it builds the definition. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(name, body)
}

/** A function that JavaScript calls by name; argumentTypes tell the host how to convert its arguments. */
class AsyncFunctionComponent(
  val argumentTypes: List<Class<*>>,
  private val body: (Array<Any?>) -> Any?
) {
  /**
   * Runs the body at once on the calling thread and returns or throws directly. Expo instead runs
   * an AsyncFunction on its module queue and settles a JavaScript promise.
   */
  fun call(arguments: Array<Any?>): Any? = body(arguments)
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, AsyncFunctionComponent>
)

class ModuleDefinitionBuilder {
  private var name = ""
  val functions = mutableMapOf<String, AsyncFunctionComponent>()

  fun Name(name: String) {
    this.name = name
  }

  /** The host hands every event that a module sends on, so the names aren't kept. */
  fun Events(vararg names: String) {}

  @Suppress("UNCHECKED_CAST")
  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = AsyncFunctionComponent(listOf(classOf<P0>())) { body(it[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = AsyncFunctionComponent(listOf(classOf<P0>(), classOf<P1>(), classOf<P2>())) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }
  }

  inline fun <reified T> classOf(): Class<*> = (typeOf<T>().classifier as KClass<*>).javaObjectType

  fun build() = ModuleDefinitionData(name, functions)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
