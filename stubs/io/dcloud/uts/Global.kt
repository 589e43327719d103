// Stand-in for the runtime host: its JavaScript-style globals (console, setTimeout, JSON).
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object console {
  fun log(vararg args: Any?) {
    Log.i("console", args.joinToString(" "))
  }

  fun error(vararg args: Any?) {
    Log.e("console", args.joinToString(" "))
  }
}

// Runs fn on the main thread after delay ms.
fun setTimeout(fn: () -> Unit, delay: Number) {
  Handler(Looper.getMainLooper()).postDelayed({ fn() }, delay.toLong())
}

object JSON {
  // Builds T through its primary constructor, matching JSON keys to parameter names. Null when the
  // JSON is bad, a @JsonNotNull field is missing, or a value has the wrong type.
  inline fun <reified T> parse(json: String): T? = parse(json, T::class.java)

  fun <T> parse(json: String, type: Class<T>): T? {
    return try {
      @Suppress("UNCHECKED_CAST")
      convert(JSONTokener(json).nextValue(), type) as T?
    } catch (e: JSONException) {
      null
    } catch (e: BadValue) {
      null
    }
  }

  private class BadValue : RuntimeException()

  private fun rawClass(type: Type): Class<*> = when (type) {
    is Class<*> -> type
    is ParameterizedType -> type.rawType as Class<*>
    else -> Any::class.java
  }

  private fun convert(v: Any?, type: Type): Any? {
    if (v == null || v == JSONObject.NULL) return null
    val cls = rawClass(type)
    return when {
      cls == String::class.java -> v as? String ?: throw BadValue()
      Number::class.java.isAssignableFrom(cls) -> v as? Number ?: throw BadValue()
      UTSArray::class.java.isAssignableFrom(cls) -> {
        if (v !is JSONArray) throw BadValue()
        val item = if (type is ParameterizedType) type.actualTypeArguments[0] else Any::class.java
        val a = UTSArray<Any?>()
        for (i in 0 until v.length()) a.add(convert(v.get(i), item))
        a
      }
      v is JSONObject -> build(v, cls)
      else -> throw BadValue()
    }
  }

  private fun build(o: JSONObject, cls: Class<*>): Any {
    val ctor = cls.declaredConstructors.filter { !it.isSynthetic }.maxByOrNull { it.parameterCount } ?: throw BadValue()
    val params = ctor.parameters
    val args = arrayOfNulls<Any?>(params.size)
    for (i in params.indices) {
      val p = params[i]
      val value = if (o.has(p.name)) convert(o.get(p.name), p.parameterizedType) else null
      if (value == null && p.isAnnotationPresent(JsonNotNull::class.java)) throw BadValue()
      args[i] = value
    }
    ctor.isAccessible = true
    return try {
      ctor.newInstance(*args)
    } catch (e: java.lang.reflect.InvocationTargetException) {
      // A Kotlin non-null parameter given null.
      throw BadValue()
    }
  }

  // JSON text of a value: UTSObject fields by name, UTSJSONObject, arrays, numbers JS-style.
  fun stringify(obj: Any?): String = JSONArray().put(write(obj)).toString().removePrefix("[").removeSuffix("]")

  private fun write(v: Any?): Any? = when (v) {
    null -> JSONObject.NULL
    is String, is Boolean -> v
    // org.json prints integral values without ".0"; NaN and Infinity become null as in JavaScript.
    is Number -> if (isNaN(v) || v.toDouble().isInfinite()) JSONObject.NULL else v
    is UTSJSONObject -> JSONObject().also { o -> v.entries.forEach { (k, x) -> o.put(k, write(x)) } }
    is Collection<*> -> JSONArray().also { a -> v.forEach { a.put(write(it)) } }
    is UTSObject -> JSONObject().also { o ->
      var c: Class<*>? = v.javaClass
      val done = HashSet<String>()
      while (c != null && c != UTSObject::class.java) {
        for (f in c.declaredFields) {
          if (Modifier.isStatic(f.modifiers) || f.isSynthetic || !done.add(f.name)) continue
          f.isAccessible = true
          o.put(f.name, write(f.get(v)))
        }
        c = c.superclass
      }
    }
    else -> v.toString()
  }
}
