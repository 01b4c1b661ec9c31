// Stand-in for React Native's native library (libreactnativejni), which cannot load on the JVM:
// Robolectric shadows that keep a native map's entries in a Java map, so that Arguments.createMap()
// and WritableNativeMap work in tests and the example. Only what the library writes and a host reads.
package com.prisavik.chimebridge.shadows

import android.view.View
import com.facebook.jni.HybridData
import com.facebook.react.bridge.NativeMap
import com.facebook.react.bridge.ReactBridge
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.BaseViewManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = ReactBridge::class, isInAndroidSdk = false)
class ShadowReactBridge {
  companion object {
    /** Would load libreactnativejni. */
    @JvmStatic @Implementation fun staticInit() {}
  }
}

@Implements(value = NativeMap::class, isInAndroidSdk = false)
open class ShadowNativeMap {
  val entries = LinkedHashMap<String, Any?>()

  @Implementation override fun toString() = entries.toString()
}

@Implements(value = ReadableNativeMap::class, isInAndroidSdk = false)
open class ShadowReadableNativeMap : ShadowNativeMap() {
  @Implementation protected fun getKeys(): Array<String> = entries.keys.toTypedArray()

  @Implementation protected fun getLocalMap(): HashMap<String, Any?> = HashMap(entries)

  @Implementation protected fun getLocalTypeMap(): HashMap<String, ReadableType> =
    HashMap(entries.mapValues { (_, value) ->
      when (value) {
        null -> ReadableType.Null
        is Boolean -> ReadableType.Boolean
        is Double -> ReadableType.Number
        else -> ReadableType.String
      }
    })
}

@Implements(value = WritableNativeMap::class, isInAndroidSdk = false)
class ShadowWritableNativeMap : ShadowReadableNativeMap() {
  companion object {
    @JvmStatic @Implementation fun initHybrid(): HybridData? = null
  }

  @Implementation fun putString(key: String, value: String?) { entries[key] = value }

  /** JS gets every number as a double. */
  @Implementation fun putInt(key: String, value: Int) { entries[key] = value.toDouble() }

  @Implementation fun putBoolean(key: String, value: Boolean) { entries[key] = value }
}

/** BaseViewManager's own step after props reads React Native's R ids, which classes.jar lacks. */
@Implements(value = BaseViewManager::class, isInAndroidSdk = false)
class ShadowBaseViewManager {
  @Implementation protected fun onAfterUpdateTransaction(view: View) {}
}
