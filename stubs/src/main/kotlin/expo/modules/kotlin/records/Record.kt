// Stand-in for Expo modules core: a JS object argument converted into a class whose @Field
// properties are filled by name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
