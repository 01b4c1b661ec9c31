/*
 * Checks that the package creates one module and one view manager under the names JS uses, and
 * that a call made with no session resolves with an error map rather than being rejected.
 */
package com.prisavik.chimebridge

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackageTest {
  @Test fun packageRegistersModuleAndViewAndAnswersWithoutSession() {
    val host = Host()
    assertEquals("ChimeVideoClient", host.module.name)
    assertEquals("ChimeVideoView", host.viewManager.name)
    // The source carries a "mod:" prefix here; MeetingTest shows a plain name once nativeOpenUrl
    // has run.
    assertEquals(
      mapOf("type" to "error", "source" to "mod:mute", "message" to "Meeting session is null", "errorObj" to null),
      host.call(host.module::mute))
  }
}
