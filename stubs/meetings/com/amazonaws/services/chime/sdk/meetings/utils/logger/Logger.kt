// Stand-in for the meeting SDK's logger, which no registry here serves: logs through android.util.Log.
package com.amazonaws.services.chime.sdk.meetings.utils.logger

import android.util.Log

enum class LogLevel { DEBUG, ERROR }

class ConsoleLogger(private val level: LogLevel) {
  fun error(tag: String, msg: String) {
    if (level <= LogLevel.ERROR) Log.e(tag, msg)
  }
}
