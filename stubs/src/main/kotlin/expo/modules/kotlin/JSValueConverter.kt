// Stand-in for Expo modules core: converts JS values (numbers as Double, String, Boolean, null,
// lists, objects as maps) into the parameter types a module declares.
package expo.modules.kotlin

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

class ArgumentCastException(message: String) : IllegalArgumentException(message)

object JSValueConverter {
  fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw ArgumentCastException("null given for non-null $type")
    }
    val cls = type.classifier as? KClass<*> ?: return value
    return try {
      when (cls) {
        Int::class -> (value as Number).toInt()
        Long::class -> (value as Number).toLong()
        Double::class -> (value as Number).toDouble()
        Float::class -> (value as Number).toFloat()
        Boolean::class -> value as Boolean
        String::class -> value as String
        DoubleArray::class -> (value as List<*>).map { (it as Number).toDouble() }.toDoubleArray()
        FloatArray::class -> (value as List<*>).map { (it as Number).toFloat() }.toFloatArray()
        IntArray::class -> (value as List<*>).map { (it as Number).toInt() }.toIntArray()
        List::class -> (value as List<*>).map { convert(it, type.arguments[0].type!!) }
        Map::class -> (value as Map<*, *>).mapValues { convert(it.value, type.arguments[1].type!!) }
        Any::class -> value
        else -> when {
          Record::class.java.isAssignableFrom(cls.java) -> record(cls, value as Map<*, *>)
          // A String given for an enum parameter ends in ArgumentCastException in this stub,
          // unlike Expo modules core, whose converter turns it into the matching constant of an
          // Enumerable enum.
          cls.isInstance(value) -> value
          else -> throw ArgumentCastException("cannot convert ${value::class.simpleName} to $type")
        }
      }
    } catch (e: ClassCastException) {
      throw ArgumentCastException("cannot convert ${value::class.simpleName} to $type")
    }
  }

  private fun record(cls: KClass<*>, map: Map<*, *>): Any {
    val record = cls.java.getDeclaredConstructor().newInstance()
    for (property in cls.memberProperties) {
      val field = property.javaField ?: continue
      val key = field.getAnnotation(Field::class.java)?.key?.ifEmpty { property.name } ?: continue
      if (!map.containsKey(key)) continue
      field.isAccessible = true
      field.set(record, convert(map[key], property.returnType))
    }
    return record
  }
}
