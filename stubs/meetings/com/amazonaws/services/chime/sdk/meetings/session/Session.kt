// Stand-in for the meeting SDK's session classes, which no registry here serves; written from the
// callers in com.prisavik.chimebridge, with only the members that they use.
package com.amazonaws.services.chime.sdk.meetings.session

import android.content.Context
import com.amazonaws.services.chime.sdk.meetings.audiovideo.AudioVideoFacade
import com.amazonaws.services.chime.sdk.meetings.utils.logger.ConsoleLogger

class MediaPlacement(
  val audioFallbackUrl: String,
  val audioHostUrl: String,
  val signalingUrl: String,
  val turnControlUrl: String
)

class Meeting(
  val externalMeetingId: String,
  val mediaPlacement: MediaPlacement,
  val mediaRegion: String,
  val meetingId: String
)

class Attendee(val attendeeId: String, val externalUserId: String, val joinToken: String)

class CreateMeetingResponse(val meeting: Meeting)

class CreateAttendeeResponse(val attendee: Attendee)

class MeetingSessionConfiguration(
  val createMeetingResponse: CreateMeetingResponse,
  val createAttendeeResponse: CreateAttendeeResponse
)

/** One meeting for one attendee; its audioVideo does the client side's work. */
class DefaultMeetingSession(
  val configuration: MeetingSessionConfiguration,
  val logger: ConsoleLogger,
  context: Context
) {
  val audioVideo = AudioVideoFacade(context, configuration.createAttendeeResponse.attendee.attendeeId)
}

class MeetingSessionStatus(val statusCode: MeetingSessionStatusCode?)

enum class MeetingSessionStatusCode {
  OK,
  Left,
  AudioJoinedFromAnotherDevice,
  AudioDisconnectAudio,
  AudioAuthenticationRejected,
  AudioCallAtCapacity,
  AudioCallEnded,
  AudioInternalServerError,
  AudioServiceUnavailable,
  AudioDisconnected,
  ConnectionHealthReconnect,
  NetworkBecamePoor,
  VideoServiceFailed,
  VideoAtCapacityViewOnly
}
