/*
 * Checks how the module lists and routes audio outputs. Devices are plugged through Robolectric's
 * AudioManager shadow, calls go through Host, and the chosen device is read back from the stub
 * facade. Devices plugged before connect are reported when the stub registers its device callback;
 * devices plugged later are reported as they arrive.
 */
package com.prisavik.chimebridge

import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioDeviceInfo.TYPE_HDMI
import android.media.AudioDeviceInfo.TYPE_USB_HEADSET
import android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
import android.media.AudioManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioTest {
  private val host = Host()
  private val audioManager = host.app.getSystemService(AudioManager::class.java)!!

  /**
   * Speaker and earpiece are plugged in every test. Connect is expected to route to the speaker
   * when nothing else is present.
   */
  private fun connectWithPhoneOutputs() {
    host.plug(TYPE_BUILTIN_SPEAKER, "Speaker")
    host.plug(TYPE_BUILTIN_EARPIECE, "Earpiece")
    host.call { host.module.connect(Host.meeting, it) }
  }

  /**
   * Null until a device has been chosen.
   */
  private fun chosen() = host.session().chosenAudioDevice?.label

  @Test fun listAudioDevicesGivesAudioOutputsAsJson() {
    host.plug(TYPE_WIRED_HEADSET, "Headset")
    host.plug(TYPE_BLUETOOTH_SCO, "Ann's \"Buds\" (Pro)")
    host.plug(TYPE_BLUETOOTH_A2DP, "Ann's \"Buds\" (Pro)")
    host.plug(TYPE_USB_HEADSET, "USB Headphones")
    host.plug(TYPE_HDMI, "TV")
    connectWithPhoneOutputs()
    // The module resolves with a JSON string, not a map.
    val list = JSONArray(host.call(host.module::listAudioDevices) as String)
    // Seven outputs are plugged, but five entries are expected. The A2DP entry that shares the SCO
    // device's name and the HDMI output are absent. The USB headset shows as Wired headphones with
    // type OTHER. The Bluetooth displayName drops its parenthesised part, and the earpiece shows
    // as Phone.
    assertEquals(
      listOf("Wired headphones" to "AUDIO_WIRED_HEADSET", "Ann's \"Buds\" " to "AUDIO_BLUETOOTH",
        "Wired headphones" to "OTHER", "Speaker" to "AUDIO_BUILTIN_SPEAKER", "Phone" to "AUDIO_HANDSET"),
      (0 until list.length()).map { list.getJSONObject(it).run { getString("displayName") to getString("type") } })
    // The name field keeps the full product name, the same label the stub's chosenAudioDevice
    // shows.
    assertEquals("Ann's \"Buds\" (Pro)", list.getJSONObject(1).getString("name"))
  }

  @Test fun connectRoutesToSpeakerAndChooseAudioDeviceTakesExactLabel() {
    connectWithPhoneOutputs()
    assertEquals("Speaker", chosen())
    assertTrue(audioManager.isSpeakerphoneOn)
    // Labels are compared case-sensitively. "earpiece" is answered with an error map carrying this
    // message, and the route stays on Speaker.
    assertEquals("Audio device not found", (host.call { host.module.chooseAudioDevice("earpiece", it) } as Map<*, *>)["message"])
    assertEquals("Speaker", chosen())
    // Success resolves with null. Speakerphone goes off because the earpiece is not the built-in
    // speaker.
    assertNull(host.call { host.module.chooseAudioDevice("Earpiece", it) })
    assertEquals("Earpiece", chosen())
    assertFalse(audioManager.isSpeakerphoneOn)
  }

  /**
   * The newest headset or Bluetooth device is expected to take the route, and removing it falls
   * back to the one plugged before it.
   */
  @Test fun routeFollowsPluggedAndUnpluggedDevices() {
    val headset = host.plug(TYPE_WIRED_HEADSET, "Headset")
    connectWithPhoneOutputs()
    assertEquals("Headset", chosen())
    val buds = host.plug(TYPE_BLUETOOTH_SCO, "Buds")
    assertEquals("Buds", chosen())
    shadowOf(audioManager).removeOutputDevice(buds, true)
    assertEquals("Headset", chosen())
    host.plug(TYPE_USB_HEADSET, "USB Headphones")
    assertEquals("USB Headphones", chosen())
    // Choosing Headset by hand moves the route off USB Headphones, so the removal below has to
    // find a new route.
    host.call { host.module.chooseAudioDevice("Headset", it) }
    // Left with speaker, earpiece and a headphone reported as OTHER, the headphone wins.
    shadowOf(audioManager).removeOutputDevice(headset, true)
    assertEquals("USB Headphones", chosen())
  }

  /**
   * A GAIN with no loss before it leaves a device chosen elsewhere in place. Only a GAIN that
   * follows a transient loss restores Earpiece, the last device chosen through the module.
   */
  @Test fun regainedFocusRechoosesLastDeviceOnlyAfterLoss() {
    connectWithPhoneOutputs()
    host.call { host.module.chooseAudioDevice("Earpiece", it) }
    val focus = shadowOf(audioManager).lastAudioFocusRequest.listener
    val av = host.session()
    // Changes the route on the facade directly, bypassing the module, so Earpiece stays the last
    // device chosen through the module.
    av.chooseAudioDevice(av.listAudioDevices().first { it.label == "Speaker" })
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    assertEquals("Speaker", chosen())
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    assertEquals("Earpiece", chosen())
  }
}
