// Stand-in for Expo modules core's AppContext: what Expo does for the modules here. It holds the
// React context and the current activity, creates modules and their views, calls functions and
// sets props by name with converted arguments, runs async functions off the caller's thread, and
// hands results and events to a listener.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.views.ExpoView
import java.util.concurrent.Executors

class AppContext(val reactContext: Context?) {
  var currentActivity: Activity? = null

  /** Receives every event: the sending module or view's name, the event name and its body. */
  var eventListener: (source: String, name: String, body: Any?) -> Unit = { _, _, _ -> }

  val modules = linkedMapOf<String, Pair<Module, ModuleDefinitionData>>()

  private val asyncQueue = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue") }

  /** Creates the module's definition and runs its OnCreate, as Expo does for a linked module. */
  fun registerModule(module: Module): ModuleDefinitionData {
    module.appContext = this
    val definition = module.definition()
    module.name = definition.name
    modules[definition.name] = module to definition
    definition.hooks["create"]?.forEach { it() }
    return definition
  }

  fun onActivityEntersForeground() = runHooks("foreground")

  fun onActivityDestroys() = runHooks("activityDestroys")

  fun onDestroy() {
    runHooks("destroy")
    asyncQueue.shutdown()
  }

  private fun runHooks(key: String) = modules.values.forEach { (_, d) -> d.hooks[key]?.forEach { it() } }

  /** Calls a module function with JS values; the outcome always reaches [promise]. */
  fun callFunction(moduleName: String, functionName: String, args: List<Any?>, promise: Promise) {
    val function = modules[moduleName]?.second?.functions?.get(functionName)
    if (function == null) {
      promise.reject("ERR_FUNCTION_NOT_FOUND", "$moduleName.$functionName is not a function", null)
      return
    }
    val converted = try {
      function.argTypes.mapIndexed { i, type -> JSValueConverter.convert(args.getOrNull(i), type) }.toTypedArray()
    } catch (e: ArgumentCastException) {
      promise.reject("ERR_ARGUMENT_CAST", "$functionName: ${e.message}", e)
      return
    }
    if (function.async) asyncQueue.execute { invoke(function, converted, promise) } else invoke(function, converted, promise)
  }

  private fun invoke(function: FunctionDefinition, args: Array<Any?>, promise: Promise) {
    try {
      if (function.takesPromise) function.body(args, promise) else promise.resolve(function.body(args, null).takeIf { it != Unit })
    } catch (e: Throwable) {
      promise.reject("ERR_FUNCTION_CALL", "${function.name}: ${e.message}", e)
    }
  }

  /** Creates the view a module declares, as the view manager does for a JSX element. */
  fun createView(moduleName: String, context: Context): View {
    val definition = modules[moduleName]?.second?.view ?: error("$moduleName declares no view")
    val view = definition.viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, this)
    (view as? ExpoView)?.let {
      it.exportedEvents = definition.events.toSet()
      it.sourceName = moduleName
    }
    return view
  }

  fun setViewProp(moduleName: String, view: View, name: String, value: Any?) {
    val prop = modules[moduleName]?.second?.view?.props?.get(name) ?: error("$moduleName has no prop $name")
    prop.setter(view, JSValueConverter.convert(value, prop.type))
  }

  fun dispatchEvent(source: String, name: String, body: Any?) = eventListener(source, name, body)
}
