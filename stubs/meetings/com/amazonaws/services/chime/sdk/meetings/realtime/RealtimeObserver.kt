// Stand-in for the meeting SDK's realtime observer, which no registry here serves.
package com.amazonaws.services.chime.sdk.meetings.realtime

import com.amazonaws.services.chime.sdk.meetings.audiovideo.AttendeeInfo
import com.amazonaws.services.chime.sdk.meetings.audiovideo.SignalUpdate
import com.amazonaws.services.chime.sdk.meetings.audiovideo.VolumeUpdate

interface RealtimeObserver {
  fun onAttendeesJoined(attendeeInfos: Array<AttendeeInfo?>)
  fun onAttendeesLeft(attendeeInfos: Array<AttendeeInfo?>)
  fun onAttendeesMuted(attendeeInfos: Array<AttendeeInfo?>)
  fun onAttendeesUnmuted(attendeeInfos: Array<AttendeeInfo?>)
  fun onAttendeesDropped(attendeeInfos: Array<AttendeeInfo?>)
  fun onSignalStrengthChanged(signalUpdates: Array<SignalUpdate>)
  fun onVolumeChanged(volumeUpdates: Array<VolumeUpdate>)
}
