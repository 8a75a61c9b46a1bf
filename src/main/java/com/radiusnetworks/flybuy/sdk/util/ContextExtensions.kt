package com.radiusnetworks.flybuy.sdk.util

import android.content.Context

/**
 * The target SDK that the app was built for, from its application info.
 */
internal fun Context.targetSdkVersion(): Int = applicationInfo.targetSdkVersion
