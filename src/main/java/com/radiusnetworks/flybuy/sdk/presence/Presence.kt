package com.radiusnetworks.flybuy.sdk.presence

import java.util.UUID

/**
 * What the presence service serves over GATT and advertises. [advertisingBytes] holds at most 20 bytes.
 */
class Presence(
    val gattUUID: UUID,
    val identifierCharUUID: UUID,
    val payloadCharUUID: UUID,
    val advertisingBytes: ByteArray,
    val referenceRssi: Int,
    val payload: String?
)
