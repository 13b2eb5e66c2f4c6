// Stand-in for Expo modules core (a host library that cannot be had here): the promise a JS call
// settles. Written from the modules' calls.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any? = null)

  fun reject(code: String, message: String?, cause: Throwable?)
}
