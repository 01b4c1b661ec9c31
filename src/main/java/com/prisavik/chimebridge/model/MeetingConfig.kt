/*
 * Groups six read-only strings, set only through the constructor and never validated.
 */
package com.prisavik.chimebridge.model

class MeetingConfig(
    val joinToken: String,
    val audioHostUrl: String,
    val signalingUrl: String,
    val turnControlUrl: String,
    val attendeeId: String,
    val meetingId: String
)
