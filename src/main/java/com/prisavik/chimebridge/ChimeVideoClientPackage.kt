/*
 * Registers the bridge with React Native by supplying the ChimeVideoClientModule native module and
 * the ChimeVideoView manager.
 */
package com.prisavik.chimebridge

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class ChimeVideoClientPackage : ReactPackage {

  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): MutableList<ViewManager<out View, out ReactShadowNode<*>>> {
    // ChimeVideoViewManager is a Kotlin object, so every React context shares one manager instance
    // and its tile map.
    return mutableListOf(ChimeVideoViewManager)
  }

  override fun createNativeModules(
    reactContext: ReactApplicationContext
  ): MutableList<NativeModule> {
    return mutableListOf(ChimeVideoClientModule(reactContext))
  }
}
