// Stand-in for React Native's bridge (the host program, not served here): only the members that
// this module and its host's part call. React Native itself hands these to the module.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(throwable: Throwable)
}

interface ReadableMap {
  fun getString(name: String): String?
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap

/** The map that the host hands in: it keeps what it is given, nested maps and lists too. */
class JavaOnlyMap(private val map: Map<String, Any?> = emptyMap()) : WritableMap {
  override fun getString(name: String) = map[name] as String?
  override fun toHashMap() = HashMap(map)
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()
}

class ReactApplicationContext(context: Context) : ContextWrapper(context) {
  var currentActivity: Activity? = null
    private set

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
  }
}

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(private val context: ReactApplicationContext) : NativeModule {
  val currentActivity: Activity?
    get() = context.currentActivity
}
