// Stand-in for the meeting SDK's active speaker observer, which no registry here serves.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerdetector

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo

interface ActiveSpeakerObserver {
  fun getScoreCallbackIntervalMs(): Int?
  fun onActiveSpeakerDetected(attendeeInfo: Array<out AttendeeInfo>)
  fun onActiveSpeakerScoreChanged(scores: MutableMap<AttendeeInfo, Double>)
}
