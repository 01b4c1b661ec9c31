// Stand-in for the meeting SDK's active speaker policy, which no registry here serves. Scores come
// from the meeting's media server; here the host hands them to the observers.
package com.amazonaws.services.chime.sdk.meetings.audiovideo.audio.activespeakerpolicy

class DefaultActiveSpeakerPolicy
