/*
 * The events the MAX-side NativeBanner and NativeFull report to Unity. Load failures carry the
 * whole MaxError, while show failures arrive as a bare code and message.
 */
package com.quarotor.ads.plugin.maxandroid

import com.applovin.mediation.MaxError

/**
 * Implemented on the Unity side (through AndroidJavaProxy) and handed to NativeBanner and
 * NativeFull.
 */
interface UnityNativeAdCallback {
    fun onNativeAdLoaded()
    fun onNativeAdLoadFailed(error: MaxError)
    fun onNativeAdClicked()
    fun onNativeAdRevenuePaid(revenue: Double, networkName: String)
    fun onNativeAdShowFailed(code: Int, message: String)
    fun onNativeAdClosed()
    fun onNativeAdImpression()
}
