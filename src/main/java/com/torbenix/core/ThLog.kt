package com.torbenix.core

import android.util.Log

/**
 * The one logging surface for the whole app — call sites use this instead of
 * android.util.Log directly, so every message carries the same tag and
 * logcat filtering on it catches everything in one stream.
 */
object ThLog {
    const val TAG = "TorbeNix"
    fun d(msg: String) { Log.d(TAG, msg) }
    fun i(msg: String) { Log.i(TAG, msg) }
    /**
     * t is optional. Passing null logs only the message under the shared tag.
     */
    fun w(msg: String, t: Throwable? = null) { Log.w(TAG, msg, t) }
    fun e(msg: String, t: Throwable? = null) { Log.e(TAG, msg, t) }
}
