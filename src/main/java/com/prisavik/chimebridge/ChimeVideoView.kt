/*
 * Provides a FrameLayout that builds one transparent DefaultVideoRenderView at construction and
 * exposes it, so the view manager can bind tiles and set scaling and mirroring.
 */
package com.prisavik.chimebridge

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.DefaultVideoRenderView

class ChimeVideoView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

  /**
   * lateinit is safe to read here because init always assigns it before any caller can reach the
   * view.
   */
  private lateinit var mRenderView: DefaultVideoRenderView

  val videoRenderView get() = mRenderView

  init {
    createVideoRenderView()
  }

  private fun createVideoRenderView() {
    mRenderView = DefaultVideoRenderView(context)
    mRenderView.setBackgroundColor(Color.TRANSPARENT)
    addView(mRenderView)
  }
}
