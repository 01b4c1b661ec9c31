/*
 * Exposes ChimeVideoView to React as a native component and maps each React prop to its render
 * view. The tileId prop binds video through ChimeVideoClientImpl.rawBindView. The tileHandle prop
 * records the view in a map created on first use.
 */
package com.prisavik.chimebridge

import com.amazonaws.services.chime.sdk.meetings.audiovideo.video.VideoScalingType
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

object ChimeVideoViewManager : SimpleViewManager<ChimeVideoView>() {

  /**
   * A singleton holds this map, so it is shared across all views in the process.
   */
  private var mVideoMap: MutableMap<Int, ChimeVideoView>? = null

  override fun getName() = "ChimeVideoView"

  override fun createViewInstance(reactContext: ThemedReactContext): ChimeVideoView {
    return ChimeVideoView(reactContext)
  }

  @ReactProp(name = "tileId")
  fun setTileId(view: ChimeVideoView, tileId: Int) {
    val videoRenderView = view.videoRenderView
    ChimeVideoClientImpl.rawBindView(videoRenderView, tileId)
  }

  @ReactProp(name = "aspectType")
  fun setAspectType(view: ChimeVideoView, aspectType: Int) {
    // For example, 0 gives AspectFit and 1 gives AspectFill, and any other value such as 5 also
    // falls back to AspectFill.
    if (aspectType == AspectType.ASPECT_FIT.value) {
      view.videoRenderView.setScalingType(VideoScalingType.AspectFit)
    } else if (aspectType == AspectType.ASPECT_FILL.value) {
      view.videoRenderView.setScalingType(VideoScalingType.AspectFill)
    } else {
      view.videoRenderView.setScalingType(VideoScalingType.AspectFill)
    }
  }

  @ReactProp(name = "mirrorVideo")
  fun setMirrorVideo(view: ChimeVideoView, mirrorVideo: Boolean) {
    view.videoRenderView.setMirror(mirrorVideo)
  }

  @ReactProp(name = "mediaOverlay")
  fun setMediaOverlay(view: ChimeVideoView, mediaOverlay: Boolean) {
    view.videoRenderView.setZOrderMediaOverlay(mediaOverlay)
  }

  @ReactProp(name = "tileHandle")
  fun setTileHandle(view: ChimeVideoView, tileHandle: Int) {
    // A later view that sets the same handle replaces the earlier entry.
    getVideoMap()?.put(tileHandle, view)
  }

  enum class AspectType(val value: Int) {
    ASPECT_FIT(0),
    ASPECT_FILL(1)
  }

  /**
   * Creates the map on the first call, so the result is never null even though its type allows
   * null.
   */
  fun getVideoMap(): MutableMap<Int, ChimeVideoView>? {
    if (mVideoMap == null) {
      mVideoMap = mutableMapOf()
    }
    return mVideoMap
  }
}
