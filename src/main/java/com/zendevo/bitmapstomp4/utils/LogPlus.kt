/*
 * Forwards warnings and info to android.util.Log under a given tag, or under LogPlus when none is
 * given; errors always use LogPlus.
 */
package com.zendevo.bitmapstomp4.utils

import android.util.Log

object LogPlus {
    private const val TAG = "LogPlus"

    fun w(msg: String) = w(TAG, msg)

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun i(msg: String) = i(TAG, msg)

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
