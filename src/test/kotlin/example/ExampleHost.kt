/*
 * Runs the project's Expo modules outside an app. run() reads -Dargs and then either decodes a
 * data: URI with Glide or loads the modules and calls one function, printing the result or the
 * error. The module tests share the companion functions: they call loadModules once per test
 * instance and then call for each function.
 */
package example

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.bumptech.glide.Glide
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Executors

/**
 * The example host: does the Expo runtime's part, under Robolectric, for the modules that
 * expo-module.config.json lists. The README's start command runs it (never the test command):
 *   mvn -q test -Dtest=ExampleHost -Dargs='SevenZip.listAsync archive.7z'
 * A data: URI in place of Module.function is handed to Glide instead.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    // Splitting on single spaces and dropping the empty pieces tolerates extra spaces, but it
    // means no argument can hold a space.
    val args = System.getProperty("args").orEmpty().split(' ').filter { it.isNotEmpty() }
    require(args.isNotEmpty()) { "Give -Dargs='Module.function argument ...' or -Dargs='data:...'" }
    val app = RuntimeEnvironment.getApplication()
    try {
      val result = if (args[0].startsWith("data:")) {
        loadImage(app, args[0]).let { mapOf("width" to it.width, "height" to it.height) }
      } else {
        val modules = loadModules(app) { name, body -> println("event $name: $body") }
        // A first argument without a dot throws IndexOutOfBoundsException here, which the catch
        // prints. limit = 2 leaves any further dots in the function name.
        val (module, function) = args[0].split('.', limit = 2)
        call(modules, module, function, args.drop(1))
      }
      println("result: $result")
    } catch (error: Exception) {
      // Failures are printed, not rethrown, so only the require above can fail the run.
      println("error: ${error.javaClass.name}: ${error.message}")
    }
  }

  companion object {
    /** Creates the listed modules, each with an AppContext on [context], and builds their definitions by name. */
    fun loadModules(context: Context, onEvent: (String, Map<String, Any?>?) -> Unit): Map<String, ModuleDefinitionData> {
      // The path is relative to the working directory.
      val classNames = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
      // associate keeps the last module when two definitions share a name.
      return (0 until classNames.length()).associate { index ->
        val module = Class.forName(classNames.getString(index)).getDeclaredConstructor().newInstance() as Module
        module.appContext = AppContext(context, onEvent)
        module.definition().let { it.name to it }
      }
    }

    /** Calls a module function as the bridge does: strings become a Uri or a Double where it takes one; left-off arguments are null. */
    fun call(modules: Map<String, ModuleDefinitionData>, module: String, function: String, arguments: List<String>): Any? {
      val component = modules[module]?.functions?.get(function)
        ?: throw IllegalArgumentException("No function $module.$function")
      val converted = component.argumentTypes.mapIndexed { index, type ->
        arguments.getOrNull(index)?.let {
          when (type) {
            Uri::class.java -> Uri.parse(it)
            // classOf gives the boxed class for a Kotlin Double, so this branch matches it. A
            // string that isn't a number throws NumberFormatException.
            java.lang.Double::class.java -> it.toDouble()
            else -> it
          }
        }
      }
      return component.call(converted.toTypedArray())
    }

    /** Decodes [model] through Glide; Glide's waiting get() can't run on the main (test) thread. */
    fun loadImage(context: Context, model: String): Bitmap {
      val executor = Executors.newSingleThreadExecutor()
      try {
        // A failed load reaches the caller as an ExecutionException wrapping Glide's own
        // ExecutionException.
        return executor.submit<Bitmap> { Glide.with(context).asBitmap().load(model).submit().get() }.get()
      } finally {
        // Without shutdown, each call would leave its worker thread alive.
        executor.shutdown()
      }
    }
  }
}
