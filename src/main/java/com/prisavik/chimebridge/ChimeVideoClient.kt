/*
 * Declares the operations that a video-call client offers to the React Native bridge. They cover
 * joining and leaving a meeting, local and remote video, muting, camera and audio-device choice,
 * pausing and resuming tiles, and binding views to tiles. Most methods report their result through
 * a Promise instead of a return value.
 */
package com.prisavik.chimebridge

import android.content.Context
import android.hardware.camera2.CameraAccessException

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap

interface ChimeVideoClient {
    fun connect(map: ReadableMap, context:Context, promise: Promise)
    fun disconnect(promise: Promise)
    fun startRemoteVideo(promise: Promise)
    fun stopRemoteVideo(promise: Promise)
    fun startLocalVideo(promise: Promise)
    fun stopLocalVideo(promise: Promise)
    fun mute(promise: Promise)
    fun unMute(promise: Promise)
    @Throws(CameraAccessException::class, InterruptedException::class)
    fun switchCamera(promise: Promise)
    fun listAudioDevices(context: Context, promise: Promise)
    fun chooseAudioDevice(deviceLabel: String, promise: Promise)
    fun resumeTiles(tileIds: List<Int>, promise: Promise)
    fun pauseTiles(tileIds: List<Int>, promise: Promise)
    /**
     * bindView, unbindView and nativeOpenUrl take no Promise, so callers get no completion signal
     * from them.
     */
    fun bindView(node: Int, tileId: Int)
    fun unbindView(attendeeId: String, tileId: Int)
    fun getActiveCamera(promise: Promise)
    fun nativeOpenUrl(context: Context, url: String)
}
