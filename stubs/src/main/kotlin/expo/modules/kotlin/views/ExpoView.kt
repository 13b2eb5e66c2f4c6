// Stand-in for Expo modules core: the base of a module's native view and the View { } builder
// with its Events and Prop call forms.
package expo.modules.kotlin.views

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  /** The events the view's definition exports; others can't be sent. */
  var exportedEvents: Set<String> = emptySet()
  var sourceName = ""
}

class PropDefinition(val type: KType, val setter: (View, Any?) -> Unit)

class ViewDefinition(val viewClass: KClass<out View>, val events: List<String>, val props: Map<String, PropDefinition>)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  private val events = mutableListOf<String>()

  @PublishedApi
  internal val props = linkedMapOf<String, PropDefinition>()

  fun build() = ViewDefinition(viewClass, events, props)

  fun Events(vararg events: String) { this.events += events }

  inline fun <reified ViewType : View, reified PropType> Prop(name: String, noinline body: (view: ViewType, prop: PropType) -> Unit) {
    props[name] = PropDefinition(typeOf<PropType>()) { view, value -> body(view as ViewType, value as PropType) }
  }
}
