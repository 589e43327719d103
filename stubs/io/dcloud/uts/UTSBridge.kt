// Stand-in for the runtime host: the bridge that calls module methods and keeps class instances.
package io.dcloud.uts

open class UTSError(message: String) : RuntimeException(message)

// A callback handed to a module; fnJS caches the module's Kotlin wrapper of it.
open class UTSCallback(private val body: (Array<out Any?>) -> Any?) {
  var fnJS: Any? = null

  open operator fun invoke(vararg args: Any?): Any? = body(args)
}

object UTSBridge {
  private val modules = HashMap<String, (Number, Array<Any?>) -> Any?>()
  private val instances = LinkedHashMap<Int, Any>()
  private var nextInstanceId = 1

  fun registerUTSMethod(moduleName: String, fn: (Number, Array<Any?>) -> Any?) {
    modules[moduleName] = fn
  }

  fun invokeMethod(moduleName: String, methodId: Number, args: Array<Any?>): Any? {
    val fn = modules[moduleName] ?: throw UTSError("module $moduleName not found")
    return fn(methodId, args)
  }

  // Keeps the instance and returns its handle (a Number); getJavaScriptClassInstance resolves it.
  @Synchronized
  fun registerJavaScriptClassInstance(obj: Any): Any? {
    val id = nextInstanceId++
    instances[id] = obj
    return id
  }

  @Synchronized
  fun getJavaScriptClassInstance(handle: Any?): Any? = if (handle is Number) instances[handle.toInt()] else null

  @Synchronized
  internal fun releaseInstance(obj: Any) {
    instances.values.removeAll { it === obj }
  }
}
