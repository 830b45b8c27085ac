/*
 * A Kotlin settings class whose defaults are 12 percent height, bottom gravity and not
 * collapsible, so Kotlin callers may leave any of them out. Without overloads generated for Java,
 * Java callers such as UnityHost pass all three.
 */
package com.quarotor.ads.plugin.maxandroid

import android.view.Gravity

/**
 * What the Unity side passes for a NativeBanner: its height as a percent of the screen height,
 * its gravity, and whether it has an expanded layout.
 */
class BannerOptions(
    private val heightPercent: Float = 12f,
    val gravity: Int = Gravity.BOTTOM,
    val isCollapsible: Boolean = false
) {
    fun heightPercent(): Float = heightPercent
}
