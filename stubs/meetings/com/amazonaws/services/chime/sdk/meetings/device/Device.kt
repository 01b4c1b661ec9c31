// Stand-in for the meeting SDK's media devices, which no registry here serves.
package com.amazonaws.services.chime.sdk.meetings.device

enum class MediaDeviceType {
  AUDIO_BLUETOOTH,
  AUDIO_WIRED_HEADSET,
  AUDIO_BUILTIN_SPEAKER,
  AUDIO_HANDSET,
  VIDEO_FRONT_CAMERA,
  VIDEO_BACK_CAMERA,
  OTHER
}

/** A data class, so device lists compare by value. Lower order is the preferred route. */
data class MediaDevice(val label: String, val type: MediaDeviceType) {
  val order: Int
    get() = when (type) {
      MediaDeviceType.AUDIO_BLUETOOTH -> 0
      MediaDeviceType.AUDIO_WIRED_HEADSET -> 1
      MediaDeviceType.AUDIO_BUILTIN_SPEAKER -> 2
      MediaDeviceType.AUDIO_HANDSET -> 3
      else -> 99
    }
}

interface DeviceChangeObserver {
  fun onAudioDeviceChanged(freshAudioDeviceList: List<MediaDevice>)
}
