// Stand-in for Expo modules core: the view event delegate. An event is named after its property
// and must be exported by the view's definition.
package expo.modules.kotlin.viewevent

import android.view.View
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class ViewEvent<T>(private val name: String, private val view: View) {
  operator fun invoke(arg: T) {
    val expoView = view as ExpoView
    check(name in expoView.exportedEvents) { "You have to export '$name' property as an event in the view definition" }
    expoView.appContext.dispatchEvent(expoView.sourceName, name, arg)
  }
}

class ViewEventDelegate<T>(private val view: View) {
  operator fun getValue(thisRef: View, property: KProperty<*>): ViewEvent<T> = ViewEvent(property.name, view)
}

@JvmName("MapEventDispatcher")
fun View.EventDispatcher(): ViewEventDelegate<Map<String, Any>> = ViewEventDelegate(this)
