// Stand-in for Expo modules core: the module base class and the ModuleDefinition builder, with
// the call forms the modules use.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ViewDefinition
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  /** The name the definition gives, set when the module is registered. */
  var name = ""
    internal set

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.dispatchEvent(this.name, name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}

class FunctionDefinition(
  val name: String,
  val async: Boolean,
  val argTypes: List<KType>,
  val takesPromise: Boolean,
  val body: (Array<Any?>, Promise?) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  val hooks: Map<String, List<() -> Unit>>,
  val view: ViewDefinition?,
)

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  /**
   * A module whose definition never calls Name keeps this empty name in this stub, unlike Expo,
   * which falls back to the module class's simple name.
   */
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = linkedMapOf<String, FunctionDefinition>()
  private val hooks = mutableMapOf<String, MutableList<() -> Unit>>()
  private var view: ViewDefinition? = null

  fun build() = ModuleDefinitionData(name, events, functions, hooks, view)

  fun Name(name: String) { this.name = name }

  fun Events(vararg events: String) { this.events += events }

  fun OnCreate(body: () -> Unit) = hook("create", body)

  fun OnDestroy(body: () -> Unit) = hook("destroy", body)

  fun OnActivityEntersForeground(body: () -> Unit) = hook("foreground", body)

  fun OnActivityDestroys(body: () -> Unit) = hook("activityDestroys", body)

  private fun hook(key: String, body: () -> Unit) { hooks.getOrPut(key) { mutableListOf() } += body }

  @PublishedApi
  internal fun add(name: String, async: Boolean, types: List<KType>, promise: Boolean, body: (Array<Any?>, Promise?) -> Any?) {
    functions[name] = FunctionDefinition(name, async, types, promise, body)
  }

  @JvmName("FunctionWithoutArgs")
  fun Function(name: String, body: () -> Any?) = add(name, false, emptyList(), false) { _, _ -> body() }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (p0: P0) -> R) =
    add(name, false, listOf(typeOf<P0>()), false) { a, _ -> body(a[0] as P0) }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (p0: P0, p1: P1) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>()), false) { a, _ -> body(a[0] as P0, a[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (p0: P0, p1: P1, p2: P2) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), false) { a, _ -> body(a[0] as P0, a[1] as P1, a[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> Function(
    name: String,
    crossinline body: (p0: P0, p1: P1, p2: P2, p3: P3) -> R,
  ) = add(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), false) { a, _ ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> Function(
    name: String,
    crossinline body: (p0: P0, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5) -> R,
  ) = add(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>()), false) { a, _ ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5)
  }

  /** A lone Promise parameter makes the body settle the promise itself. */
  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (p0: P0) -> R) =
    if (P0::class == Promise::class) {
      add(name, true, emptyList(), true) { _, p -> body(p as P0) }
    } else {
      add(name, true, listOf(typeOf<P0>()), false) { a, _ -> body(a[0] as P0) }
    }

  @JvmName("AsyncFunctionWithPromise")
  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (p0: P0, promise: Promise) -> R) =
    add(name, true, listOf(typeOf<P0>()), true) { a, p -> body(a[0] as P0, p!!) }

  @JvmName("AsyncFunctionWithPromise")
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (p0: P0, p1: P1, p2: P2, p3: P3, promise: Promise) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), true) { a, p ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, p!!)
  }

  @JvmName("AsyncFunctionWithPromise")
  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (p0: P0, p1: P1, p2: P2, promise: Promise) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), true) { a, p ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, p!!)
  }

  @JvmName("AsyncFunctionWithPromise")
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    crossinline body: (p0: P0, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, promise: Promise) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>()), true) { a, p ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, p!!)
  }

  @JvmName("AsyncFunctionWithPromise")
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, reified P6> AsyncFunction(
    name: String,
    crossinline body: (p0: P0, p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6, promise: Promise) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>(), typeOf<P6>()), true) { a, p ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4, a[5] as P5, a[6] as P6, p!!)
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body).build()
  }
}
