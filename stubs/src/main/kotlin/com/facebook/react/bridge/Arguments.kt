// Stand-in for React Native (a host program that cannot be had here): the bridge map handed to a
// headless JS task.
package com.facebook.react.bridge

interface WritableMap {
  fun putDouble(key: String, value: Double)

  fun toHashMap(): HashMap<String, Any?>
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = object : WritableMap {
    private val values = HashMap<String, Any?>()

    override fun putDouble(key: String, value: Double) { values[key] = value }

    override fun toHashMap() = HashMap(values)
  }
}
