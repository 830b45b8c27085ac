package com.quarotor.ads.plugin.maxandroid

/**
 * What the Unity side passes for a NativeFull: whether the close button's countdown is left out,
 * and its length in seconds.
 */
class FullOptions(
    val isManualCountdown: Boolean,
    val countdownTime: Int
)
