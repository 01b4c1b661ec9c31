/*
 * Bridges a React Native layer to an Amazon Chime SDK meeting session. Promise-based calls join
 * and leave a meeting and control audio, video, cameras and tiles, while the same class receives
 * the SDK observer callbacks and forwards them as events through ChimeEventEmitter. The session
 * and the audio device list live in the companion, so connect must run before the other calls can
 * act; until then, and after disconnect clears it, most calls resolve an error map saying the
 * session is null. Promises are resolved, never rejected, mostly with maps tagged "success" or
 * "error" plus a source name. Audio routing combines device-change callbacks, a phone-state
 * listener and audio focus handling, all added in connect and removed on disconnect or on the next
 * connect.
 */
package com.prisavik.chimebridge

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector.ActiveSpeakerObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerpolicy.DefaultActiveSpeakerPolicy
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoRenderView
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileObserver
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.device.DeviceChangeObserver
import com.amazonaws.services.chime.sdk.meetings.device.MediaDevice
import com.amazonaws.services.chime.sdk.meetings.device.MediaDeviceType
import com.amazonaws.services.chime.sdk.meetings.realtime.RealtimeObserver
import com.amazonaws.services.chime.sdk.meetings.session.Attendee
import com.amazonaws.services.chime.sdk.meetings.session.CreateAttendeeResponse
import com.amazonaws.services.chime.sdk.meetings.session.CreateMeetingResponse
import com.amazonaws.services.chime.sdk.meetings.session.DefaultMeetingSession
import com.amazonaws.services.chime.sdk.meetings.session.MediaPlacement
import com.amazonaws.services.chime.sdk.meetings.session.Meeting
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionConfiguration
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatus
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatusCode
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger
import com.amazonaws.services.chime.sdk.meetings.utils.logger.LogLevel
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.prisavik.chimebridge.model.MeetingConfig

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ChimeVideoClientImpl(mainDispatcher: CoroutineDispatcher, internal var reactContext: ReactContext): ChimeVideoClient , RealtimeObserver,
  VideoTileObserver, ActiveSpeakerObserver, DeviceChangeObserver, AudioVideoObserver,   AudioManager.OnAudioFocusChangeListener {


  /**
   * Holds the session and device list at class level, so every instance shares them and code
   * without an instance, such as rawBindView, can reach them.
   */
  companion object {

    private const val TAG = "VideoClient"
    /**
     * The single live meeting session. createSession sets it, connect replaces it and disconnect
     * sets it to null; each instance method reads it through getMeetingSession.
     */
    var mMeetingSession: DefaultMeetingSession? = null
    private val logger = ConsoleLogger(LogLevel.DEBUG)
    /**
     * Last audio device list seen. It is filled in connect and replaced on each device change;
     * onAudioDeviceChanged diffs against it to find newly attached devices, and resetAudioDevice
     * falls back to it.
     */
    var mAudioDeviceList: List<MediaDevice> = ArrayList()

    /**
     * Binds a render view to a tile on the shared session without an instance. It does nothing
     * while there is no session, and any exception from the SDK is only logged.
     */
    fun rawBindView(view: VideoRenderView, tileId:Int){
      try {
        mMeetingSession?.audioVideo?.bindVideoView(view, tileId)
      } catch (e: Exception) {
        logger.error(TAG, "rawBindView : Exception " + e.message)
      }

    }

  }

  /**
   * Scope on the dispatcher passed in; connect, bindView and unbindView launch their work here,
   * and the keep-screen-on window flag is changed through it.
   */
  internal val uiScope = CoroutineScope(mainDispatcher)

  /**
   * Attendee ids ending with this suffix are treated as screen shares. For example, an id
   * "abc#content" goes to the screenshare events instead of the attendee ones.
   */
  private val screenshareIdentifier = "#content"
  /**
   * Last speaker reported to JS. onActiveSpeakerScoreChanged compares against it so an event fires
   * only when the top speaker changes, and disconnect clears it.
   */
  private var currentActiveSpeaker: AttendeeInfo? = null

  /**
   * Device most recently chosen by this class; resetAudioDevice reselects it when audio focus
   * returns.
   */
  private var currentAudioDevice: MediaDevice? = null

  /**
   * Only addPhoneStateListener sets these two fields, and removePhoneStateListener reads both, so
   * removal depends on that call having run first.
   */
  private lateinit var mTelephonyManager: TelephonyManager
  private lateinit var mPhoneListener: ChimePhoneStateListener
  /**
   * True between a focus loss and the next gain; a gain resets the audio device only if a loss
   * came first.
   */
  private var mAudioFocusLost: Boolean = false
  /**
   * Kept so the same request object can be abandoned later on API 26 and up.
   */
  private var mFocusRequest: AudioFocusRequest? = null


  internal fun getMeetingSession() :DefaultMeetingSession?{
    return mMeetingSession
  }

  /**
   * Builds the error result resolved to JS: type "error", the calling method as source, a message,
   * and the optional exception text under errorObj.
   */
  internal fun errorObj(source:String, message: String, errorObj:String? = null): WritableMap {
    val errorMap = Arguments.createMap()
    errorMap.putString("type", "error")
    errorMap.putString("source", source)
    errorMap.putString("message", message)
    errorMap.putString("errorObj", errorObj)

    return errorMap
  }

  /**
   * Success result with only type and source; the private overload below adds a camera position.
   */
  internal fun successObj(source:String): WritableMap {

    val successMap = Arguments.createMap()
    successMap.putString("type", "success")
    successMap.putString("source", source)

    return successMap
  }

  private fun successObj(source:String, camera:String): WritableMap {

    val successMap = Arguments.createMap()
    successMap.putString("type", "success")
    successMap.putString("source", source)
    successMap.putString("camera", camera)

    return successMap
  }

  /**
   * Reads six strings from the map, builds a session and picks the default audio device. It then
   * registers this object as every observer and starts audio and remote video. All the work runs
   * inside uiScope, so the promise settles after this method has returned.
   */
  override fun connect(map: ReadableMap, context:Context, promise:Promise) {
    uiScope.launch{

      // Only one session may run: any previous one is stopped, and its observers and listeners
      // removed, before a new one is built.
      mMeetingSession?.let {
        it.audioVideo.stop()
        it.audioVideo.removeAudioVideoObserver(this@ChimeVideoClientImpl)
        it.audioVideo.removeActiveSpeakerObserver(this@ChimeVideoClientImpl)
        it.audioVideo.removeDeviceChangeObserver(this@ChimeVideoClientImpl)
        it.audioVideo.removeRealtimeObserver(this@ChimeVideoClientImpl)
        it.audioVideo.removeVideoTileObserver(this@ChimeVideoClientImpl)
        removePhoneStateListener()
        removeAudioFocusChangeListener()
        mMeetingSession = null
      }

      val joinToken = map.getString("joinToken")
      val audioHostUrl = map.getString("audioHostUrl")
      val signalingUrl = map.getString("signalingUrl")
      val turnControlUrl = map.getString("turnControlUrl")
      val attendeeId = map.getString("attendeeId")
      val meetingId = map.getString("meetingId")

      // All six values must be non-null. If any one is missing, it resolves "Missing meeting
      // parameters" without creating a session.
      if (joinToken != null && audioHostUrl != null && signalingUrl != null && turnControlUrl != null && attendeeId != null && meetingId != null) {
        val meetingConfig = MeetingConfig(joinToken, audioHostUrl, signalingUrl, turnControlUrl, attendeeId, meetingId);
        // createSession already stores the session in the companion, so this assignment writes the
        // same value. The value is null when the configuration could not be built.
        mMeetingSession = this@ChimeVideoClientImpl.createSession(meetingConfig, context);

        this@ChimeVideoClientImpl.getMeetingSession()?.also { meetingSession ->

          mAudioDeviceList = meetingSession.audioVideo.listAudioDevices()
          setDefaultAudioDevice(context)

          // Observers are added before start, so callbacks raised while the session starts reach
          // this object.
          meetingSession.audioVideo.addAudioVideoObserver(this@ChimeVideoClientImpl)
          meetingSession.audioVideo.addVideoTileObserver(this@ChimeVideoClientImpl)
          meetingSession.audioVideo.addRealtimeObserver(this@ChimeVideoClientImpl)
          // The policy scores speakers; its scores arrive in onActiveSpeakerScoreChanged at the
          // interval returned by getScoreCallbackIntervalMs.
          meetingSession.audioVideo.addActiveSpeakerObserver(DefaultActiveSpeakerPolicy(), this@ChimeVideoClientImpl)
          meetingSession.audioVideo.addDeviceChangeObserver(this@ChimeVideoClientImpl)

          try {
            meetingSession.audioVideo.start()
            // The microphone is muted right after start, and onAudioSessionStarted mutes again
            // when the audio session first comes up, so the user joins muted.
            meetingSession.audioVideo.realtimeLocalMute()
            meetingSession.audioVideo.startRemoteVideo()

            addPhoneStateListener()
            addAudioFocusChangeListener()

            // Keeps the screen on during the meeting. No flag is set when React has no current
            // activity.
            uiScope.launch {
              val currentActivity = reactContext.currentActivity
              currentActivity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            promise.resolve(successObj("connect"))

          } catch (exception: Exception) {
            // On a start failure the registrations made above are undone before the error is
            // resolved; the session object stays stored in the companion.
            meetingSession.audioVideo.removeAudioVideoObserver(this@ChimeVideoClientImpl)
            meetingSession.audioVideo.removeActiveSpeakerObserver(this@ChimeVideoClientImpl)
            meetingSession.audioVideo.removeDeviceChangeObserver(this@ChimeVideoClientImpl)
            meetingSession.audioVideo.removeRealtimeObserver(this@ChimeVideoClientImpl)
            meetingSession.audioVideo.removeVideoTileObserver(this@ChimeVideoClientImpl)

            // If start threw, addPhoneStateListener may never have run. Removal can then throw on
            // the unset lateinit fields, and removePhoneStateListener catches and logs that.
            removePhoneStateListener()
            removeAudioFocusChangeListener()

            promise.resolve(errorObj("connect", "Connect meeting failed", exception.message))
          }
        } ?: kotlin.run {
          // Reached when the configuration could not be built, so createSession returned null.
          promise.resolve(errorObj("connect", "Meeting session is null"))
        }
      } else {
        promise.resolve(errorObj("connect", "Missing meeting parameters"))
      }
    }
  }

  /**
   * Runs synchronously, unlike connect. It stops local and remote video, then the audio-video
   * session, and detaches every observer and listener. It also clears the active speaker, so the
   * next session reports its first speaker afresh. The companion session is cleared in both
   * branches.
   */
  override fun disconnect(promise:Promise) {

    this.getMeetingSession()?.also {

      it.audioVideo.run {
        stopLocalVideo()
        stopRemoteVideo()
        stop()
        removeAudioVideoObserver(this@ChimeVideoClientImpl)
        removeActiveSpeakerObserver(this@ChimeVideoClientImpl)
        removeDeviceChangeObserver(this@ChimeVideoClientImpl)
        removeRealtimeObserver(this@ChimeVideoClientImpl)
        removeVideoTileObserver(this@ChimeVideoClientImpl)
      }

      removePhoneStateListener()
      removeAudioFocusChangeListener()

      currentActiveSpeaker = null

      // Clears the keep-screen-on flag that connect set.
      uiScope.launch {
        val currentActivity = reactContext.currentActivity
        currentActivity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      }

      promise.resolve(successObj("disconnect"))

    } ?: kotlin.run {
      promise.resolve(errorObj("disconnect", "Meeting session is null"))
    }

    mMeetingSession = null
  }

  /**
   * Routes audio to the built-in speaker when nothing external is active. If a wired headset or
   * Bluetooth audio is on, it returns without choosing and leaves routing to the SDK. Nothing
   * happens if the stored list has no built-in speaker or there is no session.
   */
  internal fun setDefaultAudioDevice(context: Context) {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    //skip if headset or bluetooth is connected
    if (audioManager.isWiredHeadsetOn || audioManager.isBluetoothScoOn || audioManager.isBluetoothA2dpOn)
      return

    val device = mAudioDeviceList.find { it.type == MediaDeviceType.AUDIO_BUILTIN_SPEAKER }
    if (device != null) {
      this@ChimeVideoClientImpl.getMeetingSession()?.also { meetingSession ->
        currentAudioDevice = device
        meetingSession.audioVideo.chooseAudioDevice(device)
      }
    }
  }


  /**
   * Picks an output after the device list changes. It first takes the devices in the fresh list
   * that are not in the stored one, lowest order first. That device is chosen if it is Bluetooth,
   * a wired headset, or an OTHER device whose label contains "Headphone" in any case. For example,
   * stored [speaker, handset] and fresh [speaker, handset, Bluetooth] give the diff [Bluetooth],
   * which is chosen.
   */
  override fun onAudioDeviceChanged(freshAudioDeviceList: List<MediaDevice>) {
    // Handle new hardware or plugins connected to user's device.
    val priorityDevices = listOf(MediaDeviceType.AUDIO_BLUETOOTH, MediaDeviceType.AUDIO_WIRED_HEADSET)
    val priorityDevicesOrdered = listOf(MediaDeviceType.AUDIO_BLUETOOTH, MediaDeviceType.AUDIO_WIRED_HEADSET, MediaDeviceType.AUDIO_BUILTIN_SPEAKER, MediaDeviceType.AUDIO_HANDSET)
    // When a device was only removed, the diff is empty, newDevice is null and the else branch
    // runs.
    var newDevice = freshAudioDeviceList.minus(mAudioDeviceList).sortedBy { it.order }.firstOrNull()
    if ((newDevice  !== null && priorityDevices.contains(newDevice.type)) || (newDevice !== null && newDevice.type === MediaDeviceType.OTHER &&  newDevice.label.contains("Headphone",true))
    ) {
      //connect to the new device
      this@ChimeVideoClientImpl.getMeetingSession()?.also { meetingSession ->
        currentAudioDevice = newDevice
        meetingSession.audioVideo.chooseAudioDevice(newDevice)
      }
    } else {
      // The whole fresh list is ranked by each device's order value; priorityDevicesOrdered only
      // filters by type.
      newDevice = freshAudioDeviceList.sortedBy { it.order }.firstOrNull()
      if (newDevice !== null && (priorityDevicesOrdered.contains(newDevice.type) || (newDevice.type === MediaDeviceType.OTHER && newDevice.label.contains("Headphone",true)))) {
        if (newDevice.type === MediaDeviceType.AUDIO_BUILTIN_SPEAKER || newDevice.type === MediaDeviceType.AUDIO_HANDSET) {
          //prefer a headphone reported as OTHER over the speaker or handset
          newDevice = freshAudioDeviceList.firstOrNull {
            (it.type === MediaDeviceType.OTHER && it.label.contains(
              "Headphone",
              true
            ))
          } ?: newDevice
        }
        //connect to the most prior device in the new list
        this@ChimeVideoClientImpl.getMeetingSession()?.also { meetingSession ->
          currentAudioDevice = newDevice
          meetingSession.audioVideo.chooseAudioDevice(newDevice)
        }
      }
    }
    // remember the fresh device list for the next change
    mAudioDeviceList = freshAudioDeviceList
  }

  /**
   * Looks up the view registered under node in ChimeVideoViewManager's map and binds its render
   * view to the tile. An unknown node, a null map or a view without a render view makes the call
   * do nothing; SDK exceptions are logged.
   */
  override fun bindView(node: Int, tileId:Int){
    uiScope.launch{
      val videoMap = ChimeVideoViewManager.getVideoMap()
      if (videoMap != null) {
        if (!videoMap.containsKey(node)) {
          return@launch
        }
        val videoView = videoMap[node] as ChimeVideoView
        try {
          videoView.videoRenderView?.let { renderView ->
            this@ChimeVideoClientImpl.getMeetingSession()?.also { meetingSession ->
              meetingSession.audioVideo?.bindVideoView(renderView, tileId)
            }
          }
        } catch (e: Exception) {
          logger.error(TAG, "bindView : Exception " + e.message)
        }
      }
    }
  }

  override fun unbindView(attendeeId: String, tileId:Int) {
    // Unbinds the tile on uiScope; with no session it does nothing.
    uiScope.launch {
      this@ChimeVideoClientImpl.getMeetingSession()?.audioVideo?.unbindVideoView(tileId)
    }
  }

  /**
   * Starts camera capture for the current session. An SDK exception resolves an error instead of
   * propagating; the three video methods below follow the same pattern.
   */
  override fun startLocalVideo(promise: Promise) {
    this@ChimeVideoClientImpl.getMeetingSession()?.also { meetingSession ->
      meetingSession.audioVideo?.also { ctxAudioVideo ->
        try {
          ctxAudioVideo.startLocalVideo()
          promise.resolve(successObj("startLocalVideo"))
        } catch (e: Exception) {
          promise.resolve(errorObj("startLocalVideo", "Start local video failed"))
        }
      }
    } ?: run {
      promise.resolve(errorObj("startLocalVideo", "Meeting session is null"))
    }
  }

  override fun stopLocalVideo(promise: Promise) {
    this.getMeetingSession()?.also { meetingSession ->
      meetingSession.audioVideo?.also { ctxAudioVideo ->
        try {
          ctxAudioVideo.stopLocalVideo()
          promise.resolve(successObj("stopLocalVideo"))
        } catch (e: Exception) {
          promise.resolve(errorObj("stopLocalVideo", "Stop local video failed"))
        }
      }
    } ?: run {
      promise.resolve(errorObj("stopLocalVideo", "Meeting session is null"))
    }
  }

  override fun startRemoteVideo(promise: Promise) {
    this.getMeetingSession()?.also { meetingSession ->
      meetingSession.audioVideo?.also { ctxAudioVideo ->
        try {
          ctxAudioVideo.startRemoteVideo()
          promise.resolve(successObj("startRemoteVideo"))
        } catch (e: Exception) {
          promise.resolve(errorObj("startRemoteVideo", "Start remote video failed"))
        }
      }
    } ?: run {
      promise.resolve(errorObj("startRemoteVideo", "Meeting session is null"))
    }
  }

  override fun stopRemoteVideo(promise: Promise) {
    this.getMeetingSession()?.also { meetingSession ->
      meetingSession.audioVideo?.also { ctxAudioVideo ->
        try {
          ctxAudioVideo.stopRemoteVideo()
          promise.resolve(successObj("stopRemoteVideo"))
        } catch (e: Exception) {
          promise.resolve(errorObj("stopRemoteVideo", "Stop remote video failed"))
        }
      }
    } ?: run {
      promise.resolve(errorObj("stopRemoteVideo", "Meeting session is null"))
    }
  }

  override fun mute(promise: Promise) {
    this.getMeetingSession()?.also { meetingSession ->
      meetingSession.audioVideo?.also { ctxAudioVideo ->
        if ( ctxAudioVideo.realtimeLocalMute()){
          promise.resolve(successObj("mute"))
        }else{
          promise.resolve(errorObj("mute", "Mute failed"))
        }
      }
    } ?: run {
      promise.resolve(errorObj("mute", "Meeting session is null"))
    }
  }

  override fun unMute(promise: Promise) {
    this.getMeetingSession()?.also { meetingSession ->
      meetingSession.audioVideo?.also { ctxAudioVideo ->
        if (ctxAudioVideo.realtimeLocalUnmute()){
          promise.resolve(successObj("unMute"))
        }else{
          promise.resolve(errorObj("unMute", "Unmute failed"))
        }
      }
    } ?: run {
      promise.resolve(errorObj("unMute", "Meeting session is null"))
    }
  }

  /**
   * Maps the active camera's type to "front", "back" or "unknown" and returns it under the camera
   * key. If there is no active camera, it resolves an error.
   */
  override fun getActiveCamera(promise: Promise) {
    this.getMeetingSession()?.also { meetingSession ->
      meetingSession.audioVideo?.also { ctxAudioVideo ->
        ctxAudioVideo.getActiveCamera()?.also { activeCamera ->
          val position = when (activeCamera.type) {
            MediaDeviceType.VIDEO_FRONT_CAMERA -> "front"
            MediaDeviceType.VIDEO_BACK_CAMERA -> "back"
            else -> "unknown"
          }
          promise.resolve(successObj("getActiveCamera", position))
        } ?: run {
          promise.resolve(errorObj("getActiveCamera", "Active camera is null"))
        }
      }
    } ?: run {
      promise.resolve(errorObj("getActiveCamera", "Meeting session is null"))
    }
  }

  /**
   * Toggles the camera and resolves success at once, without reading back the new camera.
   */
  override fun switchCamera(promise: Promise) {
    this.getMeetingSession()?.also { meetingSession ->
      meetingSession.audioVideo?.also { ctxAudioVideo ->
        ctxAudioVideo.switchCamera()
        promise.resolve(successObj("switchCamera"))
      }

    } ?: run {
      promise.resolve(errorObj("switchCamera", "Meeting session is null"))
    }
  }

  override fun nativeOpenUrl(context: Context, url: String) {
    // A VIEW intent carries the URL; its browser selector makes it open in a browser app. NEW_TASK
    // is needed because the context may not be an activity.
    val intent = Intent(Intent.ACTION_VIEW)
    intent.selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setData(Uri.parse(url));
    ContextCompat.startActivity(context, intent, null);
  }

  // escapes characters that would break the hand-built JSON strings
  private fun escapeJson(value: String): String =
    value.replace("\\", "\\\\").replace("\"", "\\\"")

  /**
   * Resolves a string, not a map. Each audio device becomes a JSON object with name, displayName
   * and type, and List.toString joins them as "[{...}, {...}]". Front and back cameras, and OTHER
   * devices without "Headphone" in the label, are skipped by continue.
   */
  override fun listAudioDevices(context: Context, promise: Promise) {
    this.getMeetingSession()?.also { meetingSession ->
      meetingSession.audioVideo?.also { ctxAudioVideo ->
        val audioDevices = ctxAudioVideo.listAudioDevices()
        val result = mutableListOf<String>()

        for (device in audioDevices) {

          val displayName =  if (device.type != MediaDeviceType.VIDEO_FRONT_CAMERA &&
            device.type != MediaDeviceType.VIDEO_BACK_CAMERA &&
            (device.type != MediaDeviceType.OTHER || device.label.contains("Headphone",true))){
              // The built-in speaker shows as "Speaker". A wired headset or headphone-labelled
              // OTHER device shows as "Wired headphones", and the handset as "Phone". Bluetooth
              // labels are cut at the first "(", so "Buds (X)" gives "Buds " with its trailing
              // space.
              if(device.type == MediaDeviceType.AUDIO_BUILTIN_SPEAKER) "Speaker"
              else if ( device.type == MediaDeviceType.AUDIO_WIRED_HEADSET || (device.type == MediaDeviceType.OTHER && device.label.contains("Headphone",true))) "Wired headphones"
              else if ( device.type == MediaDeviceType.AUDIO_HANDSET) "Phone"
              else if ( device.type == MediaDeviceType.AUDIO_BLUETOOTH) {
                val index = device.label.indexOf("(")
                if (index != -1) device.label.substring(0,index) else device.label
              }
              else device.label

            }else{
              continue
          }
          // Label and display name pass through escapeJson. It doubles backslashes before escaping
          // quotes, so the backslashes it adds are not doubled again; for example, a"b becomes
          // a\"b. The type is written by its enum name.
          var map =  "{\"name\":\"${escapeJson(device.label)}\","
          map += "\"displayName\":\"${escapeJson(displayName)}\","
          map += "\"type\":\"${device.type}\"}"
          result.add(map)
        }

        // distinct drops identical entries, so two devices with the same label, display name and
        // type appear once.
        promise.resolve(result.distinct().toString())

      }
    } ?: run {
      promise.resolve(errorObj("listAudioDevices", "Meeting session is null"))
    }
  }

  /**
   * Matches against a fresh list from the SDK, not the stored one, and resolves null on success
   * instead of a success map.
   */
  override fun chooseAudioDevice(deviceLabel:String, promise: Promise) {
    this@ChimeVideoClientImpl.getMeetingSession()?.also { meetingSession ->
      meetingSession.audioVideo?.also { ctxAudioVideo ->
        val audioDevices = ctxAudioVideo.listAudioDevices()

        for (device in audioDevices) {

          // Exact, case-sensitive label match; the first matching device is chosen.
          if(deviceLabel == device.label){
            currentAudioDevice = device
            meetingSession.audioVideo?.chooseAudioDevice(device)
            promise.resolve(null)
            return
          }
        }

        // Reached only when no label matched.
        promise.resolve(errorObj("chooseAudioDevice", "Audio device not found"))
        return
      }
    } ?: run {
      promise.resolve(errorObj("chooseAudioDevice", "Meeting session is null"))
    }
  }

  /**
   * Pauses each tile id in turn; an empty list resolves success without calling the SDK.
   */
  override fun pauseTiles(tileIds:List<Int>, promise: Promise) {
    this.getMeetingSession()?.also { meetingSession ->
      meetingSession.audioVideo?.also{ ctxAudioVideo ->
        for (tileId in tileIds) {
          ctxAudioVideo.pauseRemoteVideoTile(tileId)
        }
        promise.resolve(successObj("pauseTiles"))
      }
    } ?: run {
      promise.resolve(errorObj("pauseTiles", "Meeting session is null"))
    }
  }

  override fun resumeTiles(tileIds:List<Int>, promise: Promise) {
    this.getMeetingSession()?.also { meetingSession ->
      meetingSession.audioVideo?.also { ctxAudioVideo ->
        for (tileId in tileIds) {
          ctxAudioVideo.resumeRemoteVideoTile(tileId)
        }

        promise.resolve(successObj("resumeTiles"))
      }
    } ?: run {
      promise.resolve(errorObj("resumeTiles", "Meeting session is null"))
    }
  }

  /**
   * Registers a ChimePhoneStateListener for call-state changes. Any exception is only logged,
   * which can leave either field unset.
   */
  internal fun addPhoneStateListener(){
    try {
      mPhoneListener = ChimePhoneStateListener(reactContext)

      mTelephonyManager = reactContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
      mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE)
    }catch (exception: Exception) {
      logger.error(TAG, "addPhoneStateListener exception "+exception.message)
    }
  }

  /**
   * Listening with LISTEN_NONE stops the listener's callbacks. If addPhoneStateListener never set
   * the lateinit fields, reading them throws here and the catch logs it.
   */
  internal fun removePhoneStateListener(){
    try {
      mPhoneListener?.run {
        mTelephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE)
      }

    }catch (exception: Exception) {
      logger.error(TAG, "removePhoneStateListener exception "+exception.message)
    }
  }

  /**
   * Requests permanent audio focus with this object as the listener. On API 26 and up it builds an
   * AudioFocusRequest for voice-communication speech that is not paused when ducked, and keeps it
   * in mFocusRequest. Older versions use the stream-based request on STREAM_MUSIC.
   */
  internal fun addAudioFocusChangeListener(){
    val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      mFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
        setAudioAttributes(
          AudioAttributes.Builder().run {
            setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            build()
          }
        )
        setWillPauseWhenDucked(false)
        setOnAudioFocusChangeListener(this@ChimeVideoClientImpl)
        build()
      }
      mFocusRequest?.run {
        audioManager?.requestAudioFocus(this) }

    }else{
      audioManager!!.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }

  }

  /**
   * Abandons focus the same way it was requested: the stored request on API 26 and up, the
   * listener itself below that.
   */
  internal fun removeAudioFocusChangeListener(){
    val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager?



    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mFocusRequest?.run {
        audioManager!!.abandonAudioFocusRequest(this)
      }

    } else {
      audioManager!!.abandonAudioFocus(this)
    }

  }

  /**
   * Stores the new session in the companion as well as returning it; a null configuration gives a
   * null session.
   */
  fun createSession(config: MeetingConfig, context: Context): DefaultMeetingSession? {
    val sessionConfig = createSessionConfiguration(config)

    mMeetingSession = sessionConfig?.run {
      DefaultMeetingSession(this, logger, context)
    }

    return mMeetingSession
  }

  /**
   * Builds the SDK configuration from the six strings alone. The meeting id and the attendee id
   * are each passed twice, the join token goes with the attendee, and the remaining string fields
   * are empty. Any exception is logged and gives null.
   */
  private fun createSessionConfiguration( configuration : MeetingConfig): MeetingSessionConfiguration? {
    return try {
      val mediaPlacement = MediaPlacement("", configuration.audioHostUrl, configuration.signalingUrl, configuration.turnControlUrl)
      val meeting = Meeting(configuration.meetingId, mediaPlacement, "", configuration.meetingId)
      val attendee = Attendee(configuration.attendeeId, configuration.attendeeId, configuration.joinToken)

      val meetingResponse = CreateMeetingResponse(meeting)
      val attendeeResponse = CreateAttendeeResponse(attendee)

      MeetingSessionConfiguration(meetingResponse, attendeeResponse)
    } catch (exception: Exception) {
      logger.error(TAG, "Error creating session configuration: ${exception.localizedMessage}")
      null
    }

  }

// *************** *************** *************** *************** *************** *************** *************** *************** *************** *************** *************** ***************

  /* API events */

//Realtime Observer

  override fun onAudioSessionStarted(reconnecting: Boolean) {
    // Mutes on the first start only; a reconnect skips the mute, so this method never undoes an
    // unmute.
    if (reconnecting) return
    this@ChimeVideoClientImpl.getMeetingSession()?.audioVideo?.realtimeLocalMute()
  }

  override fun onAudioSessionStartedConnecting(reconnecting: Boolean) {
    // No need to implement
  }

  /**
   * Forwards the stop reason as a string from meetingStatusCodeToString; a null status code sends
   * no event.
   */
  override fun onAudioSessionStopped(sessionStatus: MeetingSessionStatus) {
    sessionStatus.statusCode?.run {
      getEventEmitter().audioSessionStopped(meetingStatusCodeToString(this), reactContext)
    }

  }

  override fun onAudioSessionDropped() {
    // No need to implement
  }

  override fun onAudioSessionCancelledReconnect() {
    // No need to implement
  }

  /**
   * Connection quality changes pass straight to the emitter, and no state is kept here.
   */
  override fun onConnectionBecamePoor() {
    getEventEmitter().connectionBecamePoor(reactContext)
  }

  override fun onConnectionRecovered(){
    getEventEmitter().connectionRecovered(reactContext)
  }

  override fun onVideoSessionStartedConnecting() {
  }

  override fun onVideoSessionStarted(sessionStatus: MeetingSessionStatus) {
  }

  override fun onVideoSessionStopped(sessionStatus: MeetingSessionStatus) {
  }

  /**
   * Null entries are skipped. Ids ending in the screenshare suffix emit screenshareAdded, others
   * attendeeAdded. The left and dropped handlers below split the same way; the mute handlers do
   * not.
   */
  override fun onAttendeesJoined(attendeeInfos: Array<AttendeeInfo?>) {
    for (attendee in attendeeInfos){
      attendee?.run{
        if (attendee.attendeeId.endsWith(screenshareIdentifier)) {
          getEventEmitter()
            .screenshareAdded(attendee.attendeeId, attendee.externalUserId, reactContext)
        } else {
          getEventEmitter()
            .attendeeAdded(attendee.attendeeId, attendee.externalUserId, reactContext)
        }
      }

    }
  }

  override fun onAttendeesLeft(attendeeInfos: Array<AttendeeInfo?>) {
    for (attendee in attendeeInfos){
      attendee?.let {
        if (it.attendeeId.endsWith(screenshareIdentifier)) {
          getEventEmitter().screenshareLeft(it.attendeeId, it.externalUserId, reactContext)
        } else {
          getEventEmitter().attendeeLeft(it.attendeeId, it.externalUserId, reactContext)
        }
      }
    }

  }

  override fun onAttendeesMuted(attendeeInfos: Array<AttendeeInfo?>) {
    for (attendee in attendeeInfos){
      attendee?.run{
        getEventEmitter().attendeeMuted(attendee.attendeeId, attendee.externalUserId, reactContext)
      }
    }
  }

  override fun onAttendeesUnmuted(attendeeInfos: Array<AttendeeInfo?>) {
    for (attendee in attendeeInfos){
      attendee?.run {
        getEventEmitter().attendeeUnmuted(attendee.attendeeId, attendee.externalUserId, reactContext)
      }
    }
  }

  override fun onAttendeesDropped(attendeeInfos: Array<AttendeeInfo?>) {
    for (attendee in attendeeInfos){
      attendee?.run{
        if (attendee.attendeeId.endsWith(screenshareIdentifier)) {
          getEventEmitter().screenshareDropped(attendee.attendeeId, attendee.externalUserId, reactContext)
        } else {
          getEventEmitter().attendeeDropped(attendee.attendeeId, attendee.externalUserId, reactContext)
        }
      }
    }
  }

  override fun onSignalStrengthChanged(signalUpdates: Array<SignalUpdate>) {
    // No need to implement
  }

  override fun onVolumeChanged(volumeUpdates: Array<VolumeUpdate>) {
    // No need to implement
  }

//VideoTile Observer

  override fun onVideoTileAdded(tileState: VideoTileState) {
    // Tiles without an attendee id are not reported. The event carries the tile id and the content
    // and local flags, and removal below mirrors this.
    tileState.attendeeId?.run {
      getEventEmitter().videoTileAdded(this, tileState.tileId, tileState.isContent, tileState.isLocalTile, reactContext)
    }

  }

  override fun onVideoTilePaused(tileState: VideoTileState) {
    // No need to implement
  }

  override fun onVideoTileResumed(tileState: VideoTileState) {
    // No need to implement
  }

  override fun onVideoTileSizeChanged(tileState: VideoTileState) {
    // No need to implement
  }

  override fun onVideoTileRemoved(tileState: VideoTileState) {
    tileState.attendeeId?.run{
      getEventEmitter().videoTileRemoved(this, tileState.tileId, tileState.isContent, tileState.isLocalTile, reactContext)
    }
  }

  /**
   * Requests active speaker score callbacks every 1000 ms.
   */
  override fun getScoreCallbackIntervalMs(): Int? {
    return 1000
  }

  override fun onActiveSpeakerDetected(attendeeInfo: Array<out AttendeeInfo>) {
    // No need to implement
  }

  override fun onActiveSpeakerScoreChanged(scores: MutableMap<AttendeeInfo, Double>) {
    // Zero scores are dropped, then entries sort descending, so the highest score wins;
    // e.g. {A: 0.0, B: 0.4, C: 0.9} yields C. When all scores are zero, nextSpeaker is null and
    // silence is reported.
    val items = scores.filter { (_, score) -> score != 0.0 }.toList()
    val nextSpeaker = items.sortedByDescending { (_, value) -> value }.firstOrNull()?.first
    // Events fire only on a change, so a speaker who stays on top sends one event, and a run of
    // silent callbacks sends one silenceDetected.
    if (nextSpeaker != currentActiveSpeaker) {
      nextSpeaker?.run{
        getEventEmitter().activeSpeakerDetected(attendeeId, reactContext)
      } ?: run {
        getEventEmitter().silenceDetected(reactContext)
      }
      currentActiveSpeaker = nextSpeaker
    }

  }

  private fun getEventEmitter() = ChimeEventEmitter

  /**
   * Any loss, whether transient, duckable or permanent, only sets the flag; audio is not paused
   * here. On a gain that follows a loss, resetAudioDevice reselects the output, while a gain with
   * no prior loss changes nothing.
   */
  override fun onAudioFocusChange(focusChange: Int) {
    when (focusChange) {
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, AudioManager.AUDIOFOCUS_LOSS -> {
        mAudioFocusLost = true
      }

      AudioManager.AUDIOFOCUS_GAIN -> {
        if (mAudioFocusLost) resetAudioDevice()
        mAudioFocusLost = false
      }
    }
  }

  /**
   * Reselects currentAudioDevice or, when none was chosen, the lowest-order device from the stored
   * list. The return inside run leaves resetAudioDevice itself because let and run are inline, so
   * an empty stored list chooses nothing.
   */
  private fun resetAudioDevice() {
    this@ChimeVideoClientImpl.getMeetingSession()?.let { meetingSession ->
      currentAudioDevice?.let { audioDevice ->
        // reset device after app regained focus
        meetingSession.audioVideo.chooseAudioDevice(audioDevice)
      } ?: run {
        if (mAudioDeviceList.isEmpty()) return
        // if currentAudioDevice is null, select the most prior audio device
        val audioDevice  = mAudioDeviceList.sortedBy { it.order }.firstOrNull()
        audioDevice?.let { meetingSession.audioVideo.chooseAudioDevice(it) }
      }
    }
  }

  /**
   * Converts each status code to the string sent to JS. The when has no else branch, so a new enum
   * constant would stop compilation until it is mapped here.
   */
  private  fun meetingStatusCodeToString(meetingSessionStatusCode: MeetingSessionStatusCode): String {
    return when (meetingSessionStatusCode) {
      MeetingSessionStatusCode.OK -> "ok"
      MeetingSessionStatusCode.Left -> "left"
      MeetingSessionStatusCode.AudioJoinedFromAnotherDevice -> "audioJoinedFromAnotherDevice"
      MeetingSessionStatusCode.AudioDisconnectAudio -> "audioDisconnectAudio"
      MeetingSessionStatusCode.AudioAuthenticationRejected -> "audioAuthenticationRejected"
      MeetingSessionStatusCode.AudioCallAtCapacity -> "audioCallAtCapacity"
      MeetingSessionStatusCode.AudioCallEnded -> "audioCallEnded"
      MeetingSessionStatusCode.AudioInternalServerError -> "audioInternalServerError"
      MeetingSessionStatusCode.AudioServiceUnavailable -> "audioServiceUnavailable"
      MeetingSessionStatusCode.AudioDisconnected -> "audioDisconnected"
      MeetingSessionStatusCode.ConnectionHealthReconnect -> "connectionHealthReconnect"
      MeetingSessionStatusCode.NetworkBecamePoor -> "networkBecamePoor"
      MeetingSessionStatusCode.VideoServiceFailed -> "videoServiceFailed"
      MeetingSessionStatusCode.VideoAtCapacityViewOnly -> "videoAtCapacityViewOnly"
    }
  }

}
