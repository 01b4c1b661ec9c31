package com.prisavik.chimebridge

import android.Manifest
import android.app.Activity
import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

/** The React Native app's side: a context whose RCTDeviceEventEmitter records every event. */
class HostContext(application: Application) : BridgeReactContext(application) {
  val events = mutableListOf<Pair<String, Any?>>()

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      if (method.name == "emit") events.add(args[0] as String to jsValue(args[1]))
      null
    } as T

  fun eventNames() = events.map { it.first }
}

/** An app that was granted its permissions, with its activity resumed and the package loaded. */
class Host(vararg permissions: String = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE)) {
  val app: Application = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val context = HostContext(app)
  val module: ChimeVideoClientModule
  val viewManager: ChimeVideoViewManager

  init {
    ChimeVideoClientImpl.mMeetingSession = null
    shadowOf(app).grantPermissions(*permissions)
    context.onHostResume(activity)
    val pkg = ChimeVideoClientPackage()
    module = pkg.createNativeModules(context).single() as ChimeVideoClientModule
    viewManager = pkg.createViewManagers(context).single() as ChimeVideoViewManager
  }

  /** Runs a module call as JS does and gives what its promise resolved with, as JS reads it. */
  fun call(method: (Promise) -> Unit): Any? {
    var result: Any? = "(not resolved)"
    method(PromiseImpl(object : Callback {
      override fun invoke(vararg args: Any?) { result = jsValue(args[0]) }
    }, object : Callback {
      override fun invoke(vararg args: Any?) { result = "rejected: ${args.toList()}" }
    }))
    idle()
    return result
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  fun session() = ChimeVideoClientImpl.mMeetingSession!!.audioVideo

  /** Plugs an output device into the phone, as AudioManager reports it. */
  fun plug(type: Int, name: String): AudioDeviceInfo {
    val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(device, "mPort"), "mName", name)
    shadowOf(app.getSystemService(AudioManager::class.java)).addOutputDevice(device, true)
    idle()
    return device
  }

  companion object {
    val meeting: ReadableMap
      get() = JavaOnlyMap.of(
        "joinToken", "token-1", "audioHostUrl", "audio.example:3478", "signalingUrl", "wss://signal.example",
        "turnControlUrl", "https://turn.example", "attendeeId", "me-1", "meetingId", "meeting-1")
  }
}

/** A value as JS reads it: a native map becomes a plain map. */
fun jsValue(value: Any?): Any? = if (value is ReadableMap) value.toHashMap() else value
