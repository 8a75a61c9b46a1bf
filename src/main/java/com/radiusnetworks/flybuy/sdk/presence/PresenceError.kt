/*
 * Names the two reasons presence can't advertise, wrapped for listener reports.
 */
package com.radiusnetworks.flybuy.sdk.presence

enum class PresenceErrorType {
    BLUETOOTH_IS_DISABLED,
    BLE_UNSUPPORTED
}

data class PresenceError(val type: PresenceErrorType)
