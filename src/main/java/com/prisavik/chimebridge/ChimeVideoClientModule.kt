/*
 * Bridges a JavaScript meeting API to one ChimeVideoClient that this module creates lazily and
 * keeps in a single field. Each React method forwards its arguments and promise to that client.
 * When there is no client, methods that take a promise resolve it with an error map instead of
 * rejecting it, so JS callers must check its "type" field. connect or nativeOpenUrl must run
 * before other calls can reach a client, and disconnect drops it so the next connect builds a new
 * one.
 */
package com.prisavik.chimebridge

import android.hardware.camera2.CameraAccessException

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap

import kotlinx.coroutines.Dispatchers

class ChimeVideoClientModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Shared by every bridged method; it is null before connect or nativeOpenUrl and again after
   * disconnect.
   */
  private var mChimeVideoClient: ChimeVideoClient? = null

  /**
   * JS reaches this module under the returned name, NativeModules.ChimeVideoClient.
   */
  override fun getName(): String {
    return "ChimeVideoClient"
  }

  /**
   * Builds the map that callers resolve on failure, with "type" set to "error", the calling method
   * tag in "source" and an optional detail string in "errorObj", which stays null when omitted.
   */
  private fun errorObj(
    source: String,
    message: String,
    errorObj: String? = null
  ): WritableMap {
    val error = Arguments.createMap()
    error.putString("type", "error")
    error.putString("source", source)
    error.putString("message", message)
    error.putString("errorObj", errorObj)
    return error
  }

  /****************************** Core Methods *****************************/

  @ReactMethod
  fun connect(options: ReadableMap, promise: Promise) {
    // An existing client is reused, so calling connect twice does not replace the session object.
    if (mChimeVideoClient == null) {
      mChimeVideoClient = ChimeVideoClientImpl(Dispatchers.Main, reactContext)
    }

    mChimeVideoClient?.connect(options, reactContext, promise)

      ?: run {
        val error = errorObj(
          "mod:connect",
          "Meeting session is null"
        )
        promise.resolve(error)
      }
  }

  @ReactMethod
  fun disconnect(promise: Promise) {
    // Without a client, the promise gets an error map, but the field is still cleared below.
    mChimeVideoClient?.disconnect(promise) ?: run {
      val error = errorObj(
        "mod:disconnect",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
    // Cleared right after disconnect is handed the promise, so the next connect always creates a
    // fresh ChimeVideoClientImpl.
    mChimeVideoClient = null
  }

  @ReactMethod
  fun bindView(node: Int, tileId: Int) {
    // Without a client the call does nothing and JS gets no signal, because there is no promise.
    mChimeVideoClient?.bindView(node, tileId)
  }

  @ReactMethod
  fun unbindView(attendeeId: String, tileId: Int) {
    mChimeVideoClient?.unbindView(attendeeId, tileId)
  }

  @ReactMethod
  fun startLocalVideo(promise: Promise) {
    mChimeVideoClient?.startLocalVideo(promise) ?: run {
      val error = errorObj(
        "mod:startLocalVideo",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
  }

  @ReactMethod
  fun stopLocalVideo(promise: Promise) {
    mChimeVideoClient?.stopLocalVideo(promise) ?: run {
      val error = errorObj(
        "mod:stopLocalVideo",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
  }

  @ReactMethod
  fun startRemoteVideo(promise: Promise) {
    mChimeVideoClient?.startRemoteVideo(promise) ?: run {
      val error = errorObj(
        "mod:startRemoteVideo",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
  }

  @ReactMethod
  fun stopRemoteVideo(promise: Promise) {
    mChimeVideoClient?.stopRemoteVideo(promise) ?: run {
      val error = errorObj(
        "mod:stopRemoteVideo",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
  }

  @ReactMethod
  fun mute(promise: Promise) {
    mChimeVideoClient?.mute(promise) ?: run {
      val error = errorObj(
        "mod:mute",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
  }

  @ReactMethod
  fun unmute(promise: Promise) {
    // The JS name "unmute" maps to the client's unMute.
    mChimeVideoClient?.unMute(promise) ?: run {
      val error = errorObj(
        "mod:unmute",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
  }

  @ReactMethod
  fun getActiveCamera(promise: Promise) {
    mChimeVideoClient?.getActiveCamera(promise) ?: run {
      val error = errorObj(
        "mod:getActiveCamera",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
  }

  @ReactMethod
  @Throws(CameraAccessException::class, InterruptedException::class)
  fun switchCamera(promise: Promise) {
    mChimeVideoClient?.switchCamera(promise) ?: run {
      val error = errorObj(
        "mod:switchCamera",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
  }

  @ReactMethod
  fun pauseTiles(tileIds: ReadableArray, promise: Promise) {
    // JS numbers arrive as Double
    val tiles = tileIds.toArrayList().map { (it as Double).toInt() }
    mChimeVideoClient?.pauseTiles(tiles, promise) ?: run {
      val error = errorObj(
        "mod:pauseTiles",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
  }

  @ReactMethod
  fun resumeTiles(tileIds: ReadableArray, promise: Promise) {
    // The same Double-to-Int conversion as pauseTiles applies: 3.0 becomes 3 and 2.7 truncates to
    // 2, and a non-numeric entry throws ClassCastException.
    val tiles = tileIds.toArrayList().map { (it as Double).toInt() }
    mChimeVideoClient?.resumeTiles(tiles, promise) ?: run {
      val error = errorObj(
        "mod:resumeTiles",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
  }

  @ReactMethod
  fun nativeOpenUrl(url: String) {
    // Like connect, this creates the client on demand, so later calls find a client even if
    // connect never ran.
    if (mChimeVideoClient == null) {
      mChimeVideoClient = ChimeVideoClientImpl(Dispatchers.Main, reactContext)
    }

    mChimeVideoClient?.nativeOpenUrl(reactContext, url)
  }

  /****************************** Audio Devices *****************************/
  @ReactMethod
  fun listAudioDevices(promise: Promise) {
    mChimeVideoClient?.listAudioDevices(reactContext, promise) ?: run {
      val error = errorObj(
        "mod:listAudioDevices",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
  }

  @ReactMethod
  fun chooseAudioDevice(deviceLabel: String, promise: Promise) {
    mChimeVideoClient?.chooseAudioDevice(deviceLabel, promise) ?: run {
      val error = errorObj(
        "mod:chooseAudioDevice",
        "Meeting session is null"
      )
      promise.resolve(error)
    }
  }
}
