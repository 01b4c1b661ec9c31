/*
 * Checks that meeting-side and phone-side happenings reach JS as device events with the expected
 * names and payloads. Each test connects in init and clears the events that connect emitted. It
 * then calls the observers the module registered on the stub facade and reads, in order, the
 * events HostContext recorded.
 */
package com.prisavik.chimebridge

import android.telephony.TelephonyManager
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoTileState
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatus
import com.amazonaws.services.chime.sdk.meetings.session.MeetingSessionStatusCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventsTest {
  private val host = Host()
  private val events = host.context.events

  /**
   * Clearing here keeps connect's own events out of the lists asserted below.
   */
  init {
    host.call { host.module.connect(Host.meeting, it) }
    events.clear()
  }

  @Test fun meetingSideEventsReachJs() {
    val av = host.session()
    val ann = AttendeeInfo("a-1", "ann")
    val share = AttendeeInfo("a-2#content", "bob")
    // single() also asserts that connect registered exactly one realtime observer.
    av.realtimeObservers.single().run {
      onAttendeesJoined(arrayOf(ann, share))
      onAttendeesMuted(arrayOf(ann))
      onAttendeesUnmuted(arrayOf(ann))
      onAttendeesLeft(arrayOf(share))
      // Dropping both yields one event each, attendeeDropped then screenshareDropped, told apart
      // by the "#content" suffix.
      onAttendeesDropped(arrayOf(ann, share))
    }
    av.videoTileObservers.single().run {
      onVideoTileAdded(VideoTileState(2, "a-1", false, false))
      // A content tile with no attendee is expected to give no event; only one videoTileAdded
      // appears below.
      onVideoTileAdded(VideoTileState(3, null, true, false))
      onVideoTileRemoved(VideoTileState(2, "a-1", false, false))
    }
    av.audioVideoObservers.single().run {
      onConnectionBecamePoor()
      onConnectionRecovered()
      onAudioSessionStopped(MeetingSessionStatus(MeetingSessionStatusCode.AudioCallEnded))
    }
    assertEquals(
      listOf("attendeeAdded", "screenshareAdded", "attendeeMuted", "attendeeUnmuted", "screenshareLeft",
        "attendeeDropped", "screenshareDropped", "videoTileAdded", "videoTileRemoved", "connectionBecamePoor",
        "connectionRecovered", "audioSessionStopped"),
      host.context.eventNames())
    // Index 1 is screenshareAdded, and its payload carries both ids as given.
    assertEquals(mapOf("attendeeId" to "a-2#content", "externalUserId" to "bob"), events[1].second)
    // Index 7 is the first videoTileAdded. tileId arrives as 2.0 because JS numbers are doubles.
    assertEquals(mapOf("attendeeId" to "a-1", "tileId" to 2.0, "isContent" to false, "isLocalTile" to false), events[7].second)
    // The status code's name with its first letter lower-cased: AudioCallEnded becomes
    // audioCallEnded.
    assertEquals(mapOf("meetingStatusCode" to "audioCallEnded"), events.last().second)
  }

  @Test fun activeSpeakerIsTheHighestScoreAndReportedOnChange() {
    val observer = host.session().activeSpeakerObservers.single()
    val (a, b, c) = listOf("a", "b", "c").map { AttendeeInfo(it, it) }
    // The same scores are sent twice, yet only one activeSpeakerDetected event is expected. c wins
    // with 0.9 and is reported only when the speaker changes.
    repeat(2) { observer.onActiveSpeakerScoreChanged(mutableMapOf(a to 0.0, b to 0.4, c to 0.9)) }
    // All scores zero means no speaker, reported once as silenceDetected with an empty payload.
    observer.onActiveSpeakerScoreChanged(mutableMapOf(a to 0.0, b to 0.0, c to 0.0))
    assertEquals(listOf("activeSpeakerDetected" to mapOf("attendeeId" to "c"), "silenceDetected" to emptyMap<String, Any?>()), events)
  }

  @Test fun phoneCallStatesReachJs() {
    val phone = shadowOf(host.app.getSystemService(TelephonyManager::class.java))
    // Ringing, off-hook and idle are expected to arrive as callRinging, callAnswered and
    // callEnded.
    phone.setCallState(TelephonyManager.CALL_STATE_RINGING)
    phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
    phone.setCallState(TelephonyManager.CALL_STATE_IDLE)
    assertEquals(listOf("callRinging", "callAnswered", "callEnded"), host.context.eventNames())
  }
}
