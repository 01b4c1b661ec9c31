/*
 * Checks the view manager's props and the module's bindView and unbindView against the stub
 * facade's binding map. It also checks how aspectType chooses the render view's scaling. The first
 * test connects first, because the tileId prop binds through the session's facade.
 */
package com.prisavik.chimebridge

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoScalingType
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ViewTest {
  private val host = Host()

  @Test fun viewPropsBindScaleMirrorAndHandleTheTile() {
    host.call { host.module.connect(Host.meeting, it) }
    // View tag 11 and tileHandle 7 differ, so the bindView below shows which of the two it
    // matches.
    val view = host.viewManager.createView(11, ThemedReactContext(host.context, host.activity),
      ReactStylesDiffMap(JavaOnlyMap.of("tileId", 3.0, "aspectType", 0.0, "mirrorVideo", true,
        "mediaOverlay", true, "tileHandle", 7.0)), null, JSResponderHandler())
    val render = view.videoRenderView
    val av = host.session()
    // The tileId prop alone binds tile 3 when the view is created.
    assertSame(render, av.boundViews[3])
    assertEquals(VideoScalingType.AspectFit, render.currentScalingType)
    assertTrue(render.isMirrored)
    // With mediaOverlay true, the render view's requested sublayer is expected to be -1.
    assertEquals(-1, ReflectionHelpers.getField<Int>(render, "mRequestedSubLayer"))

    // Handle 7 finds the view, so bindView goes by the tileHandle prop, not the tag. The binding
    // shows only after the main looper is idled.
    host.module.bindView(7, 5)
    host.idle()
    assertSame(render, av.boundViews[5])
    // a-1 belongs to no joined attendee, yet tile 5 is expected to be unbound.
    host.module.unbindView("a-1", 5)
    host.idle()
    assertNull(av.boundViews[5])
  }

  /**
   * No session is needed here, because the setter is called on a bare view.
   */
  @Test fun aspectTypeZeroFitsAndAnyOtherFills() {
    val view = ChimeVideoView(host.activity)
    // The order 1, 0, 2 makes each step change the scaling, so a setter that ignored its argument
    // would fail.
    for ((aspectType, scaling) in listOf(1 to VideoScalingType.AspectFill, 0 to VideoScalingType.AspectFit,
        2 to VideoScalingType.AspectFill)) {
      ChimeVideoViewManager.setAspectType(view, aspectType)
      assertEquals(scaling, view.videoRenderView.currentScalingType)
    }
  }
}
