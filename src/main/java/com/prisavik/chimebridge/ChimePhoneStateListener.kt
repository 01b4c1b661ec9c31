/*
 * Forwards changes in the phone's call state to JavaScript. When the state is IDLE, RINGING or
 * OFFHOOK, it emits callEnded, callRinging or callAnswered through ChimeEventEmitter. Any other
 * state value emits nothing.
 */
package com.prisavik.chimebridge

import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import com.facebook.react.bridge.ReactContext

class ChimePhoneStateListener(reactContext: ReactContext) : PhoneStateListener() {
    /**
     * This context is kept for the life of the listener and used for every emit.
     */
    private val mReactContext: ReactContext = reactContext

    override fun onCallStateChanged(state: Int, phoneNumber: String?) {
        super.onCallStateChanged(state, phoneNumber)
        when(state) {
            TelephonyManager.CALL_STATE_IDLE -> this.getEventEmitter().callEnded(mReactContext)
            TelephonyManager.CALL_STATE_RINGING -> this.getEventEmitter().callRinging(mReactContext)
            TelephonyManager.CALL_STATE_OFFHOOK -> this.getEventEmitter().callAnswered(this.mReactContext)
        }
    }

    private fun getEventEmitter() : ChimeEventEmitter {
        return ChimeEventEmitter
    }
}
