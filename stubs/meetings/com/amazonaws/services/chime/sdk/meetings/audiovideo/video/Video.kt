// Stand-in for the meeting SDK's video classes, which no registry here serves. The render view
// keeps its scaling and mirror settings; frames come only from the meeting's media server.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.video

import android.content.Context
import android.view.SurfaceView

interface VideoRenderView

enum class VideoScalingType { AspectFit, AspectFill }

class DefaultVideoRenderView(context: Context) : SurfaceView(context), VideoRenderView {
  var currentScalingType = VideoScalingType.AspectFill
    private set
  var isMirrored = false
    private set

  fun setScalingType(scalingType: VideoScalingType) {
    currentScalingType = scalingType
  }

  fun setMirror(mirror: Boolean) {
    isMirrored = mirror
  }
}

class VideoTileState(
  val tileId: Int,
  val attendeeId: String?,
  val isContent: Boolean,
  val isLocalTile: Boolean
)

interface VideoTileObserver {
  fun onVideoTileAdded(tileState: VideoTileState)
  fun onVideoTileRemoved(tileState: VideoTileState)
  fun onVideoTilePaused(tileState: VideoTileState)
  fun onVideoTileResumed(tileState: VideoTileState)
  fun onVideoTileSizeChanged(tileState: VideoTileState)
}
