// Stand-in for drake's LogCat (not served here): logs through android.util.Log.
package com.drake.logcat

import android.util.Log

object LogCat {
    fun e(msg: String) = Log.e("LogCat", msg)
}
