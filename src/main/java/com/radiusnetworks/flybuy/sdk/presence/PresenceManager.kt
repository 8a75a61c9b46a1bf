/*
 * Gives the app one process-wide manager that starts and stops the presence service by intent and
 * passes the service's reports on to a listener. start records the Presence before it sends the
 * start intent, so active is already set when the service handles that intent. notifyStopped
 * clears active first and then tells the listener. The notify methods are internal, so only SDK
 * code can call them. When no listener is set, the reports are dropped.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * The app's way to the presence service: it holds the active [Presence], starts and stops the
 * service, and hands what the service reports on to the [listener].
 */
class PresenceManager private constructor() {
    companion object {
        private val INSTANCE = PresenceManager()

        @JvmStatic
        fun getInstance(): PresenceManager = INSTANCE
    }

    interface Listener {
        fun onEvent(event: Byte)
        fun onError(error: PresenceError)
        fun onStopped()
    }

    var listener: Listener? = null

    var active: Presence? = null
        private set

    fun start(context: Context, presence: Presence) {
        // This is set before the intent goes out, and a second start simply replaces it.
        active = presence
        ContextCompat.startForegroundService(
            context,
            Intent(context, PresenceService::class.java)
                .putExtra("extra_presence_service_start_advertising", true)
        )
    }

    /**
     * Unlike start, this uses plain startService and leaves active untouched; active is cleared
     * only in notifyStopped.
     */
    fun stop(context: Context) {
        context.startService(
            Intent(context, PresenceService::class.java)
                .putExtra("extra_presence_service_stop_advertising", true)
        )
    }

    internal fun notifyEvent(event: Byte) {
        listener?.onEvent(event)
    }

    internal fun notifyError(error: PresenceError) {
        listener?.onError(error)
    }

    internal fun notifyStopped() {
        active = null
        listener?.onStopped()
    }
}
