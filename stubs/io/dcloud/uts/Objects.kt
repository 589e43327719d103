// Stand-in for the runtime host: its object, array and map types.
package io.dcloud.uts

// Base of the plain result/option classes; JSON.stringify writes their fields by name.
open class UTSObject

// Marks a constructor parameter JSON.parse must find in the JSON.
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonNotNull

// A JSON object: keys in insertion order.
open class UTSJSONObject {
  internal val entries = LinkedHashMap<String, Any?>()

  operator fun set(key: String, value: Any?) {
    entries[key] = value
  }
}

// A JavaScript array: a list that a shorter length cuts and that takes Number indexes.
open class UTSArray<E> : ArrayList<E>() {
  var length: Number
    get() = size
    set(value) {
      while (size > value.toInt()) removeAt(size - 1)
    }

  operator fun get(index: Number): E = get(index.toInt())

  fun push(vararg items: E): Number {
    addAll(items)
    return size
  }

  // Removes deleteCount items at start and returns them.
  fun splice(start: Number, deleteCount: Number): UTSArray<E> {
    val removed = UTSArray<E>()
    repeat(deleteCount.toInt()) { removed.add(removeAt(start.toInt())) }
    return removed
  }
}

fun <E> _uA(vararg items: E): UTSArray<E> {
  val a = UTSArray<E>()
  a.addAll(items)
  return a
}

// A JavaScript Map: insertion-ordered; forEach hands (value, key).
class Map<K, V> {
  private val entries = LinkedHashMap<K, V>()

  fun get(key: K): V? = entries[key]

  fun set(key: K, value: V): Map<K, V> {
    entries[key] = value
    return this
  }

  fun forEach(callback: (V, K) -> Unit) {
    // A copy, so the callback may change the map.
    for ((k, v) in entries.entries.toList()) callback(v, k)
  }

  fun clear() {
    entries.clear()
  }
}
