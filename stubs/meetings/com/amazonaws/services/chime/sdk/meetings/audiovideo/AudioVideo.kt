// Stand-in for the meeting SDK's audio-video facade and its observer types, which no registry here
// serves. It does the client side's work on the phone (permissions, audio route, camera, tiles,
// bindings); what only the meeting's media server causes is told to the observers it holds.
package com.amazonaws.services.chime.sdk.meetings.audiovideo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector.ActiveSpeakerObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerpolicy.DefaultActiveSpeakerPolicy
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.device.DeviceChangeObserver
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatus
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatusCode

data class AttendeeInfo(val attendeeId: String, val externalUserId: String)

class SignalUpdate

class VolumeUpdate

interface AudioVideoObserver {
  fun onAudioSessionStartedConnecting(reconnecting: Boolean)
  fun onAudioSessionStarted(reconnecting: Boolean)
  fun onAudioSessionDropped()
  fun onAudioSessionStopped(sessionStatus: MeetingSessionStatus)
  fun onAudioSessionCancelledReconnect()
  fun onConnectionRecovered()
  fun onConnectionBecamePoor()
  fun onVideoSessionStartedConnecting()
  fun onVideoSessionStarted(sessionStatus: MeetingSessionStatus)
  fun onVideoSessionStopped(sessionStatus: MeetingSessionStatus)
}

class AudioVideoFacade(private val context: Context, private val attendeeId: String) {
  val audioVideoObservers = mutableSetOf<AudioVideoObserver>()
  val realtimeObservers = mutableSetOf<RealtimeObserver>()
  val videoTileObservers = mutableSetOf<VideoTileObserver>()
  val activeSpeakerObservers = mutableSetOf<ActiveSpeakerObserver>()
  val deviceChangeObservers = mutableSetOf<DeviceChangeObserver>()
  /** Tile id to the view that shows it. */
  val boundViews = mutableMapOf<Int, VideoRenderView>()
  val pausedTiles = mutableSetOf<Int>()
  var isStarted = false
    private set
  var isMuted = false
    private set
  var isRemoteVideoOn = false
    private set
  var localTile: VideoTileState? = null
    private set
  var chosenAudioDevice: MediaDevice? = null
    private set
  private var frontCamera = true

  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val deviceCallback = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = tellDeviceChange()
    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = tellDeviceChange()
  }

  private fun tellDeviceChange() {
    val devices = listAudioDevices()
    deviceChangeObservers.toList().forEach { it.onAudioDeviceChanged(devices) }
  }

  private fun requirePermission(permission: String) {
    if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("$permission is not granted")
    }
  }

  fun addAudioVideoObserver(observer: AudioVideoObserver) { audioVideoObservers.add(observer) }
  fun removeAudioVideoObserver(observer: AudioVideoObserver) { audioVideoObservers.remove(observer) }
  fun addRealtimeObserver(observer: RealtimeObserver) { realtimeObservers.add(observer) }
  fun removeRealtimeObserver(observer: RealtimeObserver) { realtimeObservers.remove(observer) }
  fun addVideoTileObserver(observer: VideoTileObserver) { videoTileObservers.add(observer) }
  fun removeVideoTileObserver(observer: VideoTileObserver) { videoTileObservers.remove(observer) }
  /**
   * The policy is ignored in this stub, while the SDK uses it to compute the scores it reports.
   */
  fun addActiveSpeakerObserver(policy: DefaultActiveSpeakerPolicy, observer: ActiveSpeakerObserver) {
    activeSpeakerObservers.add(observer)
  }
  fun removeActiveSpeakerObserver(observer: ActiveSpeakerObserver) { activeSpeakerObservers.remove(observer) }

  /** The first observer registers for the phone's device changes, which first reports the current ones. */
  fun addDeviceChangeObserver(observer: DeviceChangeObserver) {
    deviceChangeObservers.add(observer)
    if (deviceChangeObservers.size == 1) audioManager.registerAudioDeviceCallback(deviceCallback, null)
  }

  fun removeDeviceChangeObserver(observer: DeviceChangeObserver) { deviceChangeObservers.remove(observer) }

  fun start() {
    requirePermission(Manifest.permission.RECORD_AUDIO)
    isStarted = true
  }

  fun stop() {
    isStarted = false
    audioVideoObservers.toList().forEach {
      it.onAudioSessionStopped(MeetingSessionStatus(MeetingSessionStatusCode.Left))
    }
  }

  fun realtimeLocalMute(): Boolean {
    if (isStarted) isMuted = true
    return isStarted
  }

  fun realtimeLocalUnmute(): Boolean {
    if (isStarted) isMuted = false
    return isStarted
  }

  fun startRemoteVideo() { isRemoteVideoOn = true }

  fun stopRemoteVideo() { isRemoteVideoOn = false }

  fun startLocalVideo() {
    requirePermission(Manifest.permission.CAMERA)
    if (localTile != null) return
    val tile = VideoTileState(0, attendeeId, false, true)
    localTile = tile
    videoTileObservers.toList().forEach { it.onVideoTileAdded(tile) }
  }

  fun stopLocalVideo() {
    val tile = localTile ?: return
    localTile = null
    videoTileObservers.toList().forEach { it.onVideoTileRemoved(tile) }
  }

  /**
   * Only records the binding, whereas the SDK's bind attaches the view so that the tile's video
   * frames render in it.
   */
  fun bindVideoView(videoView: VideoRenderView, tileId: Int) { boundViews[tileId] = videoView }

  fun unbindVideoView(tileId: Int) { boundViews.remove(tileId) }

  fun pauseRemoteVideoTile(tileId: Int) { pausedTiles.add(tileId) }

  fun resumeRemoteVideoTile(tileId: Int) { pausedTiles.remove(tileId) }

  /**
   * Always one of two fixed devices flipped by switchCamera, whereas the SDK reports the camera it
   * is actually using.
   */
  fun getActiveCamera(): MediaDevice? =
    if (frontCamera) MediaDevice("Front camera", MediaDeviceType.VIDEO_FRONT_CAMERA)
    else MediaDevice("Back camera", MediaDeviceType.VIDEO_BACK_CAMERA)

  fun switchCamera() { frontCamera = !frontCamera }

  /** The phone's audio outputs, labelled with their product names. */
  fun listAudioDevices(): List<MediaDevice> =
    audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map {
      val type = when (it.type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> MediaDeviceType.AUDIO_BUILTIN_SPEAKER
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> MediaDeviceType.AUDIO_HANDSET
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> MediaDeviceType.AUDIO_WIRED_HEADSET
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> MediaDeviceType.AUDIO_BLUETOOTH
        else -> MediaDeviceType.OTHER
      }
      MediaDevice(it.productName.toString(), type)
    }

  /**
   * Only sets the speakerphone flag, whereas the SDK also routes audio to Bluetooth and wired
   * devices, starting Bluetooth SCO for the former.
   */
  fun chooseAudioDevice(mediaDevice: MediaDevice) {
    chosenAudioDevice = mediaDevice
    audioManager.isSpeakerphoneOn = mediaDevice.type == MediaDeviceType.AUDIO_BUILTIN_SPEAKER
  }
}
