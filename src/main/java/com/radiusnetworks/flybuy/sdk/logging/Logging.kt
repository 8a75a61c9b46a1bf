/*
 * Sends the SDK's log lines to Android's log under one tag, at verbose or debug level.
 */
package com.radiusnetworks.flybuy.sdk.logging

import android.util.Log

private const val TAG = "PresenceSdk"

/**
 * Writes [message] to Android's log: at verbose level when [verbose] is set, at debug level otherwise.
 */
internal fun logd(verbose: Boolean, message: String) {
    if (verbose) Log.v(TAG, message) else Log.d(TAG, message)
}
