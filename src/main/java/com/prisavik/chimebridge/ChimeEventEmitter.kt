/*
 * Sends native meeting and phone events to the JavaScript side of a React Native app. Each public
 * method builds a fresh WritableNativeMap holding its fields, then passes it with one of the
 * string constants to sendEvent, which emits it through the RCTDeviceEventEmitter module of the
 * ReactContext the caller supplies. The object keeps no state between calls, so the methods can be
 * called in any order.
 */
package com.prisavik.chimebridge

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

object ChimeEventEmitter {
    /**
     * These strings are the event names JS listeners subscribe to, so changing a value silently
     * disconnects any listener still using the old name.
     */
    val ATTENDEE_ADDED  = "attendeeAdded"
    val ATTENDEE_LEFT = "attendeeLeft"
    val ATTENDEE_MUTED = "attendeeMuted"
    val ATTENDEE_UNMUTED = "attendeeUnmuted"
    val ATTENDEE_DROPPED = "attendeeDropped"
    val SCREENSHARE_ADDED = "screenshareAdded"
    val SCREENSHARE_LEFT = "screenshareLeft"
    val SCREENSHARE_DROPPED= "screenshareDropped"
    val VIDEO_TILE_ADDED = "videoTileAdded"
    val VIDEO_TILE_REMOVED="videoTileRemoved"
    val ACTIVE_SPEAKER_DETECTED="activeSpeakerDetected"
    val SILENCE_DETECTED="silenceDetected"
    val CALL_RINGING="callRinging"
    val CALL_ANSWERED="callAnswered"
    val CALL_ENDED="callEnded"
    val CONNECTION_BECAME_POOR="connectionBecamePoor"
    val CONNECTION_RECOVERED="connectionRecovered"
    val AUDIO_SESSION_STOPPED="audioSessionStopped"

    /**
     * The JS module is looked up from the given context on every call rather than cached, so each
     * emit goes through whichever context the caller passes in.
     */
    private fun sendEvent(eventName: String, data: Any?, context: ReactContext) {
       context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName,data)
    }

    /**
     * Returns a new empty map each time, so no two events share a payload object.
     */
    private fun getWritableNativeMap(): WritableMap {
        return WritableNativeMap()
    }

    /**
     * The payload is {attendeeId, externalUserId}; the following seven attendee and screenshare
     * methods build the same two keys and differ only in the event name they send.
     */
    fun attendeeAdded(attendeeId: String, externalUserId: String, context: ReactContext) {
        val data = getWritableNativeMap()
        data.putString("attendeeId",attendeeId)
        data.putString("externalUserId",externalUserId)
        sendEvent(this.ATTENDEE_ADDED, data,context)
    }
    fun attendeeLeft(attendeeId: String, externalUserId: String, context: ReactContext) {
        val data = getWritableNativeMap()
        data.putString("attendeeId",attendeeId)
        data.putString("externalUserId",externalUserId)
        sendEvent(this.ATTENDEE_LEFT, data,context)
    }
    fun attendeeMuted(attendeeId: String, externalUserId: String, context: ReactContext) {
        val data = getWritableNativeMap()
        data.putString("attendeeId",attendeeId)
        data.putString("externalUserId",externalUserId)
        sendEvent(this.ATTENDEE_MUTED, data,context)
    }
    fun attendeeUnmuted(attendeeId: String, externalUserId: String, context: ReactContext) {
        val data = getWritableNativeMap()
        data.putString("attendeeId",attendeeId)
        data.putString("externalUserId",externalUserId)
        sendEvent(this.ATTENDEE_UNMUTED, data,context)
    }
    fun attendeeDropped(attendeeId: String, externalUserId: String, context: ReactContext) {
        val data = getWritableNativeMap()
        data.putString("attendeeId",attendeeId)
        data.putString("externalUserId",externalUserId)
        sendEvent(this.ATTENDEE_DROPPED, data,context)
    }
    fun screenshareAdded(attendeeId: String, externalUserId: String, context: ReactContext) {
        val data = getWritableNativeMap()
        data.putString("attendeeId",attendeeId)
        data.putString("externalUserId",externalUserId)
        sendEvent(this.SCREENSHARE_ADDED, data ,context)
    }
    fun screenshareLeft(attendeeId: String, externalUserId: String, context: ReactContext) {
        val data = getWritableNativeMap()
        data.putString("attendeeId",attendeeId)
        data.putString("externalUserId",externalUserId)
        sendEvent(this.SCREENSHARE_LEFT, data,context)
    }
    fun screenshareDropped(attendeeId: String, externalUserId: String, context: ReactContext) {
        val data = getWritableNativeMap()
        data.putString("attendeeId",attendeeId)
        data.putString("externalUserId",externalUserId)
        sendEvent(this.SCREENSHARE_DROPPED, data,context)
    }
    /**
     * Unlike the other attendee events, attendeeId here is nullable and is put into the map
     * exactly as received, and no externalUserId key is sent.
     */
    fun activeSpeakerDetected(attendeeId: String?, context: ReactContext) {
        val data = getWritableNativeMap()
        data.putString("attendeeId",attendeeId)
        sendEvent(this.ACTIVE_SPEAKER_DETECTED, data,context)
    }
    /**
     * The payload has four keys, tileId as an int and two booleans; videoTileRemoved sends the
     * identical shape under its own event name.
     */
    fun videoTileAdded(attendeeId: String, tileId: Int, isContent: Boolean, isLocalTile: Boolean, context: ReactContext) {
        val data = getWritableNativeMap()
        data.putString("attendeeId",attendeeId)
        data.putInt("tileId",tileId)
        data.putBoolean("isContent",isContent)
        data.putBoolean("isLocalTile",isLocalTile)
        sendEvent(this.VIDEO_TILE_ADDED, data,context)

    }
    fun videoTileRemoved(attendeeId: String, tileId: Int, isContent: Boolean, isLocalTile: Boolean, context: ReactContext) {
        val data = getWritableNativeMap()
        data.putString("attendeeId",attendeeId)
        data.putInt("tileId",tileId)
        data.putBoolean("isContent",isContent)
        data.putBoolean("isLocalTile",isLocalTile)
        sendEvent(this.VIDEO_TILE_REMOVED,data,context)
    }
    /**
     * Each method from silenceDetected through connectionRecovered emits an empty map rather than
     * null, so listeners receive an object with no keys.
     */
    fun silenceDetected(reactContext: ReactContext) {
        val data = getWritableNativeMap()
        sendEvent(this.SILENCE_DETECTED, data,reactContext)
    }
    fun callRinging(reactContext: ReactContext) {
        val data = getWritableNativeMap()
        sendEvent(this.CALL_RINGING, data,reactContext)
    }
    fun callAnswered(reactContext: ReactContext) {
        val data = getWritableNativeMap()
        sendEvent(this.CALL_ANSWERED, data,reactContext)
    }
    fun callEnded(reactContext: ReactContext) {
        val data = getWritableNativeMap()
        sendEvent(this.CALL_ENDED, data,reactContext)
    }
    fun connectionBecamePoor(reactContext: ReactContext) {
        val data = getWritableNativeMap()
        sendEvent(this.CONNECTION_BECAME_POOR, data,reactContext)
    }
    fun connectionRecovered(reactContext: ReactContext) {
        val data = getWritableNativeMap()
        sendEvent(this.CONNECTION_RECOVERED, data,reactContext)
    }
    /**
     * This is the only event with a meetingStatusCode field, and the code is sent as a string, not
     * a number.
     */
    fun audioSessionStopped(meetingStatusCode: String, reactContext: ReactContext) {
        val data = getWritableNativeMap()
        data.putString("meetingStatusCode",meetingStatusCode)
        sendEvent(this.AUDIO_SESSION_STOPPED, data,reactContext)
    }
}
