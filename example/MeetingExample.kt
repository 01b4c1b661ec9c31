/*
 * Plays one meeting from start to end and prints it. Each JS call goes through host.call, which
 * settles a promise and idles the main looper. show then prints the result and every event JS
 * received since the last show, and clears the list so each block holds only its own events. The
 * phone's side is driven through Robolectric shadows: plugged outputs, call state and audio focus.
 * The media server's side is driven by calling the observers that the stub facade holds. Outputs
 * are plugged before connect, and the view is created after it, because host.session() needs the
 * session that connect makes.
 */
package com.prisavik.chimebridge

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.telephony.TelephonyManager
import android.view.WindowManager
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host's part in a short meeting: a React Native app that loaded ChimeVideoClientPackage calls
 * the module as its JS would, while the meeting's media server and the phone act on their side.
 * Run by the README's example command; it prints each result and each event JS receives.
 */
@RunWith(RobolectricTestRunner::class)
class MeetingExample {
  /**
   * Host's init sets the static session to null, so the run starts with no meeting left over from
   * another test.
   */
  private val host = Host()
  private val js = host.module
  private val audioManager = host.app.getSystemService(AudioManager::class.java)!!

  /**
   * The default empty result lets a step print only its label, as the phone and meeting steps do.
   */
  private fun show(what: String, result: Any? = "") {
    println("$what $result")
    host.context.events.forEach { (name, data) -> println("    event $name $data") }
    host.context.events.clear()
  }

  /**
   * Prints what the promise resolved with, "rejected: [...]" on rejection, or "(not resolved)" if
   * the call never settled.
   */
  private fun js(what: String, call: (Promise) -> Unit) = show("js $what ->", host.call(call))

  /**
   * Infix and binds tighter than !=, so this reads (flags and FLAG_KEEP_SCREEN_ON) != 0.
   */
  private fun screen() = show("  keep screen on:",
    host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

  /**
   * The stub turns speakerphone on only when the chosen device's type is the built-in speaker, so
   * this line shows whether the two agree.
   */
  private fun route() = show("  audio device: ${host.session().chosenAudioDevice}, speakerphone:", audioManager.isSpeakerphoneOn)

  @Test fun meeting() {
    // With no session yet, this is expected to print an error map with message "Meeting session is
    // null", as PackageTest asserts for mute.
    js("mute before connect", js::mute)
    // These are plugged before connect, so the device callback registered during connect reports
    // both at once and connect can pick the speaker.
    host.plug(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker")
    host.plug(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "Earpiece")
    js("connect", { js.connect(Host.meeting, it) })
    screen()
    route()

    // tileId 0 is the id the stub gives the local tile, and aspectType 1 gives AspectFill.
    // tileHandle 11 is the handle that bindView(11, 2) below names; ViewTest shows that bindView
    // matches the handle, not the view tag.
    val view = host.viewManager.createView(11, ThemedReactContext(host.context, host.activity),
      ReactStylesDiffMap(JavaOnlyMap.of("tileId", 0.0, "aspectType", 1.0, "mirrorVideo", true,
        "mediaOverlay", true, "tileHandle", 11.0)), null, JSResponderHandler())
    val av = host.session()
    val render = view.videoRenderView
    // Views are compared by identity, so only tiles bound to this very render view count.
    fun boundTiles() = av.boundViews.filterValues { it === render }.keys
    show("view props: bound tiles ${boundTiles()}, " +
      "scaling ${render.currentScalingType}, mirrored", render.isMirrored)
    js("startLocalVideo", js::startLocalVideo)
    // bindView takes no promise, and its binding shows only after the main looper is idled.
    js.bindView(11, 2)
    host.idle()
    show("js bindView(11, 2): bound tiles", boundTiles())
    // After unbinding, tile 2 is expected to leave the set, leaving only tile 0.
    js.unbindView("remote-1", 2)
    host.idle()
    show("js unbindView(remote-1, 2): bound tiles", boundTiles())
    js("stopLocalVideo", js::stopLocalVideo)
    js("stopRemoteVideo", js::stopRemoteVideo)
    js("startRemoteVideo", js::startRemoteVideo)

    js("listAudioDevices", js::listAudioDevices)
    show("phone: wired headset plugged in")
    // Each newly plugged headset or Bluetooth device is expected to take the route, as
    // AudioTest.routeFollowsPluggedAndUnpluggedDevices checks.
    host.plug(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Headset")
    route()
    show("phone: bluetooth connected")
    host.plug(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Buds (Pro 2)")
    route()
    js("listAudioDevices", js::listAudioDevices)
    // The label must match exactly; "speaker" in lower case would be answered with "Audio device
    // not found".
    js("chooseAudioDevice(Speaker)", { js.chooseAudioDevice("Speaker", it) })
    route()

    js("unmute", js::unmute)
    js("mute", js::mute)
    js("getActiveCamera", js::getActiveCamera)
    js("switchCamera", js::switchCamera)
    js("getActiveCamera", js::getActiveCamera)
    // JS numbers arrive as doubles. Pausing 2 and 3 and then resuming 2 should leave {3}.
    js("pauseTiles([2, 3])", { js.pauseTiles(JavaOnlyArray.of(2.0, 3.0), it) })
    js("resumeTiles([2])", { js.resumeTiles(JavaOnlyArray.of(2.0), it) })
    show("  paused tiles:", av.pausedTiles)

    val remote = AttendeeInfo("remote-1", "bob")
    // The "#content" suffix marks a screen share, which is reported as screenshare events rather
    // than attendee events.
    val share = AttendeeInfo("remote-1#content", "bob")
    av.realtimeObservers.forEach {
      it.onAttendeesJoined(arrayOf(remote, share))
      it.onAttendeesMuted(arrayOf(remote))
      it.onAttendeesUnmuted(arrayOf(remote))
    }
    show("meeting: bob joins and shares his screen, mutes, unmutes")
    av.videoTileObservers.forEach { it.onVideoTileAdded(VideoTileState(2, "remote-1", false, false)) }
    av.activeSpeakerObservers.forEach {
      // The highest score wins, so remote-1 (0.8) is reported. The second map has only a zero
      // score and is expected to give silenceDetected.
      it.onActiveSpeakerScoreChanged(mutableMapOf(remote to 0.8, AttendeeInfo("me-1", "me-1") to 0.2))
      it.onActiveSpeakerScoreChanged(mutableMapOf(remote to 0.0))
    }
    av.audioVideoObservers.forEach { it.onConnectionBecamePoor(); it.onConnectionRecovered() }
    show("meeting: bob's video, bob speaks then silence, connection poor then recovered")
    av.videoTileObservers.forEach { it.onVideoTileRemoved(VideoTileState(2, "remote-1", false, false)) }
    av.realtimeObservers.forEach { it.onAttendeesLeft(arrayOf(share)); it.onAttendeesDropped(arrayOf(remote)) }
    show("meeting: bob's video stops, his share ends, he drops")

    // Robolectric's shadow notifies the registered call-state listeners, which is expected to give
    // callRinging, callAnswered and callEnded.
    val phone = shadowOf(host.app.getSystemService(TelephonyManager::class.java))
    listOf(TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE)
      .forEach { phone.setCallState(it) }
    show("phone: a call rings, is answered, ends")
    // This is the listener from the focus request that the module made at connect.
    val focus = shadowOf(audioManager).lastAudioFocusRequest.listener
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    // Moves the route behind the module's back, as the call would. After a transient loss, the
    // gain that follows is expected to re-choose the last device the module chose, here Speaker.
    av.chooseAudioDevice(av.listAudioDevices().first { it.label == "Earpiece" })
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    show("phone: audio focus lost (the call took the earpiece) and regained")
    route()

    // Takes no promise; the started intent is read from the application's shadow.
    js.nativeOpenUrl("https://example.org/help")
    show("js nativeOpenUrl -> started", shadowOf(host.app).nextStartedActivity.let { "${it.dataString} $it" })
    // Disconnect is expected to clear the keep-screen-on flag, as the screen() after it shows.
    js("disconnect", js::disconnect)
    screen()
  }
}
