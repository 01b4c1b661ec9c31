/*
 * Covers the module's meeting calls against the stub facade. It tests connect and disconnect with
 * their effects on observers, audio focus and the keep-screen-on flag, a connect that fails for
 * want of a permission, and each media control. Every test builds its own Host, whose permissions
 * decide what the stub's start and startLocalVideo allow. connected() joins before the controls
 * are tried. Results are read as JS reads them: successes are maps with type and source, and
 * failures also carry message and errorObj.
 */
package com.prisavik.chimebridge

import android.Manifest
import android.content.Intent
import android.media.AudioManager
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeetingTest {
  /**
   * The map a successful call resolves with, keyed by the call's source name.
   */
  private fun success(source: String) = mapOf("type" to "success", "source" to source)
  /**
   * Infix and binds tighter than !=, so this tests the flag bit.
   */
  private fun Host.screenKeptOn() = activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0
  /**
   * Null until some audio focus request has been made.
   */
  private fun Host.focusRequests() = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest

  @Test fun connectJoinsMutedAndDisconnectLeaves() {
    val host = Host()
    // Rebuilds the meeting map without meetingId. Each entry is flattened into its key and value
    // so that they fit JavaOnlyMap.of's alternating arguments.
    val withoutMeetingId = JavaOnlyMap.of(*(Host.meeting.toHashMap() - "meetingId").flatMap { it.toPair().toList() }.toTypedArray())
    // One missing field is enough for connect to answer with this error.
    assertEquals("Missing meeting parameters", (host.call { host.module.connect(withoutMeetingId, it) } as Map<*, *>)["message"])
    assertEquals(success("connect"), host.call { host.module.connect(Host.meeting, it) })
    val session = ChimeVideoClientImpl.mMeetingSession!!
    // The session configuration is expected to carry the values of the map JS passed.
    assertEquals("token-1", session.configuration.createAttendeeResponse.attendee.joinToken)
    assertEquals("wss://signal.example", session.configuration.createMeetingResponse.meeting.mediaPlacement.signalingUrl)
    val av = session.audioVideo
    // Joining is expected to start the session, mute the microphone and turn remote video on.
    assertTrue(av.isStarted && av.isMuted && av.isRemoteVideoOn)
    // Exactly one observer of each kind is expected, so a duplicate registration or a missing one
    // both fail.
    listOf(av.audioVideoObservers, av.realtimeObservers, av.videoTileObservers, av.activeSpeakerObservers,
      av.deviceChangeObservers).forEach { assertEquals(1, it.size) }
    assertTrue(host.screenKeptOn())
    // Connect is expected to request audio focus, whose listener AudioTest later drives.
    assertTrue(host.focusRequests() != null)

    assertEquals(success("disconnect"), host.call(host.module::disconnect))
    // Disconnect is expected to stop the session and remote video and to remove the audio-video
    // and device observers.
    assertFalse(av.isStarted || av.isRemoteVideoOn)
    assertTrue(av.audioVideoObservers.isEmpty() && av.deviceChangeObservers.isEmpty())
    assertFalse(host.screenKeptOn())
    assertNull(ChimeVideoClientImpl.mMeetingSession)
    // The stub's stop reports status Left, which reaches JS as "left".
    assertEquals("audioSessionStopped" to mapOf("meetingStatusCode" to "left"), host.context.events.last())
    // A second disconnect finds no session.
    assertEquals("Meeting session is null", (host.call(host.module::disconnect) as Map<*, *>)["message"])
  }

  /**
   * Without RECORD_AUDIO, the stub's start throws SecurityException. Connect is then expected to
   * remove every observer it added, request no focus and leave the screen flag off.
   */
  @Test fun failedStartUndoesRegistrationsAndLeavesMuteFailing() {
    val host = Host(Manifest.permission.CAMERA)
    val result = host.call { host.module.connect(Host.meeting, it) } as Map<*, *>
    assertEquals("Connect meeting failed", result["message"])
    // errorObj arrives as a string that names the missing permission.
    assertTrue((result["errorObj"] as String).contains(Manifest.permission.RECORD_AUDIO))
    // The session stays set after the failure, so mute below reaches the facade and fails instead
    // of reporting that there is no session.
    val av = host.session()
    listOf(av.audioVideoObservers, av.realtimeObservers, av.videoTileObservers, av.activeSpeakerObservers,
      av.deviceChangeObservers).forEach { assertTrue(it.isEmpty()) }
    assertNull(host.focusRequests())
    assertFalse(host.screenKeptOn())
    // The stub's realtimeLocalMute returns false while the session is not started, which gives
    // this error.
    assertEquals("Mute failed", (host.call(host.module::mute) as Map<*, *>)["message"])
  }

  @Test fun clientWithoutSessionAnswersUnderItsOwnName() {
    val host = Host()
    // Called before asking for the camera. The error source is then the plain method name, unlike
    // the "mod:mute" that PackageTest expects without this call.
    host.module.nativeOpenUrl("https://example.org/help")
    assertEquals(
      mapOf("type" to "error", "source" to "getActiveCamera", "message" to "Meeting session is null", "errorObj" to null),
      host.call(host.module::getActiveCamera))
  }

  @Test fun openUrlStartsBrowserBeforeConnect() {
    val host = Host()
    host.module.nativeOpenUrl("https://example.org/help")
    val intent = shadowOf(host.app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("https://example.org/help", intent.dataString)
    // The browser category is set on the intent's selector, not on the intent itself.
    assertTrue(intent.selector!!.hasCategory(Intent.CATEGORY_APP_BROWSER))
    // NEW_TASK is set, which Android requires when an activity is started from outside an
    // activity.
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  /**
   * Joins with the default permissions; the connect result is not checked here.
   */
  private fun connected() = Host().also { host -> host.call { host.module.connect(Host.meeting, it) } }

  @Test fun localVideoAddsAndRemovesTheOwnTile() {
    val host = connected()
    assertEquals(success("startLocalVideo"), host.call(host.module::startLocalVideo))
    // The local tile belongs to the attendeeId from Host.meeting, me-1, and has the stub's local
    // tile id 0.
    assertEquals("me-1", host.session().localTile!!.attendeeId)
    assertEquals(mapOf("attendeeId" to "me-1", "tileId" to 0.0, "isContent" to false, "isLocalTile" to true),
      host.context.events.last().second)
    assertEquals(success("stopLocalVideo"), host.call(host.module::stopLocalVideo))
    assertNull(host.session().localTile)
    assertEquals("videoTileRemoved", host.context.events.last().first)
  }

  @Test fun remoteVideoStopsAndStarts() {
    val host = connected()
    assertEquals(success("stopRemoteVideo"), host.call(host.module::stopRemoteVideo))
    assertFalse(host.session().isRemoteVideoOn)
    assertEquals(success("startRemoteVideo"), host.call(host.module::startRemoteVideo))
    assertTrue(host.session().isRemoteVideoOn)
  }

  @Test fun unmuteAndMuteFollowTheSession() {
    val host = connected()
    // The success source is spelled "unMute", not the method's name.
    assertEquals(success("unMute"), host.call(host.module::unmute))
    assertFalse(host.session().isMuted)
    assertEquals(success("mute"), host.call(host.module::mute))
    assertTrue(host.session().isMuted)
  }

  @Test fun switchCameraFlipsTheActiveCamera() {
    val host = connected()
    // The stub starts on the front camera, so the first answer adds camera "front" to the success
    // map.
    assertEquals(success("getActiveCamera") + ("camera" to "front"), host.call(host.module::getActiveCamera))
    assertEquals(success("switchCamera"), host.call(host.module::switchCamera))
    assertEquals("back", (host.call(host.module::getActiveCamera) as Map<*, *>)["camera"])
  }

  @Test fun pauseAndResumeTilesTakeJsNumbers() {
    val host = connected()
    // JS numbers arrive as 1.0 and 2.0 and are expected to reach the facade as tile ids 1 and 2.
    assertEquals(success("pauseTiles"), host.call { host.module.pauseTiles(JavaOnlyArray.of(1.0, 2.0), it) })
    assertEquals(setOf(1, 2), host.session().pausedTiles)
    assertEquals(success("resumeTiles"), host.call { host.module.resumeTiles(JavaOnlyArray.of(1.0), it) })
    assertEquals(setOf(2), host.session().pausedTiles)
  }

  @Test fun localVideoWithoutCameraPermissionFails() {
    // With only RECORD_AUDIO, connect succeeds, but the stub's startLocalVideo throws for the
    // missing CAMERA permission.
    val host = Host(Manifest.permission.RECORD_AUDIO)
    host.call { host.module.connect(Host.meeting, it) }
    assertEquals("Start local video failed", (host.call(host.module::startLocalVideo) as Map<*, *>)["message"])
  }
}
