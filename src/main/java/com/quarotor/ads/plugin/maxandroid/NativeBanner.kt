/*
 * Shows an AppLovin MAX native ad as a banner laid over the activity's content view, and reports
 * load, click, revenue, impression, show-failure and close events to a UnityNativeAdCallback.
 * load() builds a new MaxNativeAdLoader whose listener stores the loaded ad and passes the view
 * the SDK supplies to updateAdView(). show() renders a bound view if there is no container yet,
 * attaches the container to android.R.id.content and makes it visible. The ad and the container
 * are shared state: render() rebuilds them when setExpanded() changes the layout, and
 * destroyAdOnly() clears them. Most view work is posted through runOnUiThread, and show() only
 * succeeds after onNativeAdLoaded has fired.
 */
package com.quarotor.ads.plugin.maxandroid

import android.app.Activity
import android.graphics.Insets
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder

class NativeBanner(
    private val activity: Activity,
    private var callback: UnityNativeAdCallback,
    private val bannerOptions: BannerOptions = BannerOptions()
) {
    private var nativeAdLoader: MaxNativeAdLoader? = null
    private var nativeAd: MaxAd? = null
    private var adUnitId: String? = null
    private var container: FrameLayout? = null
    private var expanded = false

    fun load(adUnitId: String) {
        Log.d(TAG, "Loading native ad for ad unit ID: $adUnitId")
        // Clears any previous ad and container. The clearing is posted to the UI thread, so it
        // runs inline only when load() is itself called on the UI thread.
        destroy()

        this.adUnitId = adUnitId
        nativeAdLoader?.destroy()
        nativeAdLoader = MaxNativeAdLoader(adUnitId, activity).apply {
            setNativeAdListener(object : MaxNativeAdListener() {
                override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                    Log.d(TAG, "Native ad loaded (not auto-shown)")
                    // Drops the previously held ad and its container before storing the new one,
                    // so a reload does not leave an old view attached.
                    destroyAdOnly()
                    nativeAd = ad
                    // nativeAdView may be null. In that case updateAdView logs and returns, no
                    // container is built, and show() falls back to render().
                    updateAdView(nativeAdView)
                    callback.onNativeAdLoaded()
                }

                override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                    Log.e(TAG, "Error loading ad $adUnitId: ${error.code}, ${error.message}")
                    callback.onNativeAdLoadFailed(error)
                }

                override fun onNativeAdClicked(ad: MaxAd) {
                    callback.onNativeAdClicked()
                }
            })
            // Forwards each paid event with that ad's revenue value and network name.
            setRevenueListener { ad ->
                callback.onNativeAdRevenuePaid(ad.revenue, ad.networkName)
            }
        }
        nativeAdLoader?.loadAd()
    }

    fun destroy() {
        Log.d(TAG, "Destroying native ad")
        activity.runOnUiThread {
            try { destroyAdOnly() } catch (_: Exception) {}
        }
    }

    /**
     * Each release step is wrapped on its own, so a failure while the loader destroys the ad still
     * lets the container be detached. Both fields end up null, which makes isLoaded false and
     * forces render() on the next show().
     */
    private fun destroyAdOnly() {
        try {
            nativeAd?.let { nativeAdLoader?.destroy(it) }
        } catch (_: Exception) {}
        nativeAd = null
        try {
            container?.removeAllViews()
            (container?.parent as? ViewGroup)?.removeView(container)
        } catch (_: Exception) {}
        container = null
    }

    fun show() {
        activity.runOnUiThread {
            try {
                // Every caller-side show error in this class reports code 0. updateAdView reports
                // its own failures with -1.
                if (nativeAd == null) {
                    callback.onNativeAdShowFailed(0, "show() called but nativeAd is null — load() first and wait for onNativeAdLoaded()")
                    Log.w(TAG, "show() called but nativeAd is null — load() first and wait for onNativeAdLoaded()")
                    return@runOnUiThread
                }

                // This block already runs on the UI thread, so the runOnUiThread call inside
                // updateAdView runs inline, and container is set before the check below.
                if (container == null) {
                    Log.d(TAG, "Rendering ad now (first show)")
                    render()
                }

                container?.let { c ->
                    val root = activity.findViewById<ViewGroup>(android.R.id.content)
                    // Adds the container only while it is detached, because adding a view that
                    // already has a parent throws.
                    if (c.parent == null) root.addView(c)
                    // Together with z = 100 set at creation, this keeps the banner drawn above the
                    // other children of the content root.
                    c.bringToFront()
                    c.visibility = View.VISIBLE
                    // Reported when the banner is made visible, not on each render.
                    callback.onNativeAdImpression()
                } ?: run {
                    Log.w(TAG, "show() failed: container is null after render()")
                    callback.onNativeAdShowFailed(0, "show() failed: container is null after render()")
                }
            } catch (e: Exception) {
                callback.onNativeAdShowFailed(0, "Error showing ad: ${e.message}")
                Log.e(TAG, "Error showing ad: ${e.message}", e)
            }
        }
    }

    fun hide() {
        activity.runOnUiThread {
            try {
                container?.let { c ->
                    if (c.visibility == View.VISIBLE) {
                        // Slides the banner down by its own height over 300 ms. It then sets GONE
                        // and resets translation and alpha, so a later show() starts from the
                        // normal position.
                        c.animate()
                            .translationY(c.height.toFloat())
                            .setDuration(300)
                            .withEndAction {
                                c.visibility = View.GONE
                                c.translationY = 0f
                                c.alpha = 1f
                            }
                            .start()
                    } else {
                        c.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error hiding ad with animation: ${e.message}")
            }
        }
    }

    /**
     * Builds a fresh view from the current collapsed or expanded layout, has the loader bind the
     * stored ad into it, and then installs it through updateAdView.
     */
    private fun render() {
        val loader = nativeAdLoader
        val ad = nativeAd

        if (loader == null) {
            Log.e(TAG, "Cannot render: nativeAdLoader is null")
            callback.onNativeAdShowFailed(0, "nativeAdLoader is null")
            return
        }

        if (ad == null) {
            Log.e(TAG, "Cannot render: nativeAd is null")
            callback.onNativeAdShowFailed(0, "nativeAd is null")
            return
        }

        val adView = createNativeAdView()
        loader.render(adView, ad)
        updateAdView(adView)
    }

    private fun updateAdView(adView: MaxNativeAdView?) {
        activity.runOnUiThread {
            try {
                if (adView == null) {
                    Log.e(TAG, "updateAdView(): adView is null")
                    return@runOnUiThread
                }

                // The container is created hidden and is reused across re-renders. Only show()
                // makes it visible.
                if (container == null) {
                    container = FrameLayout(activity).apply {
                        z = 100f
                        visibility = View.GONE
                    }
                }

                container?.removeAllViews()

                // Banner height is a share of the screen height, clamped to 5..100 percent
                val screenHeight = activity.resources.displayMetrics.heightPixels
                // Example: a screen height of 2400 px with heightPercent 12 gives 288 px. A value
                // of 2 is raised to 5, which gives 120 px.
                val heightPercent = bannerOptions.heightPercent().coerceIn(5f, 100f)
                val heightPx = (screenHeight * (heightPercent / 100f)).toInt()

                container?.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    heightPx
                ).apply {
                    // The options' gravity decides where this fixed-height, full-width strip sits
                    // inside the content root.
                    gravity = bannerOptions.gravity
                }

                adView.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )

                container?.addView(adView)

                // Pressing the collapse button, when the layout has one, starts the hide
                // animation, re-renders with the collapsed layout and reports a close.
                adView.findViewById<View>(R.id.btn_collapse)?.setOnClickListener {
                    hide()
                    setExpanded(false)
                    callback.onNativeAdClosed()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to update ad view: ${e.message}", e)
                callback.onNativeAdShowFailed(-1, "Failed to update ad view: ${e.message}")
            }
        }
    }

    /**
     * Looks up the button only in the current container, so a later re-render from setExpanded
     * produces a new button in its default state.
     */
    fun setCloseButtonEnabled(enabled: Boolean) {
        activity.runOnUiThread {
            try {
                val closeButton = container?.findViewById<View>(R.id.btn_collapse)
                closeButton?.apply {
                    isEnabled = enabled
                    isClickable = enabled
                    isFocusable = enabled
                    isFocusableInTouchMode = enabled
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error setting close button state: ${e.message}")
            }
        }
    }

    @Suppress("unused")
    private fun animateShow(view: View) {
        val height = container?.height ?: 0
        view.apply {
            translationY = height.toFloat()
            animate()
                .translationY(0f)
                .setDuration(300)
                .start()
        }
    }

    /**
     * Stores the flag and re-renders only while an ad is held. Which layout is used is decided
     * through isExpanded, which also requires bannerOptions.isCollapsible.
     */
    fun setExpanded(isExpanded: Boolean) {
        activity.runOnUiThread {
            expanded = isExpanded
            nativeAd?.let { render() }
        }
    }

    val isLoaded: Boolean
        get() = nativeAd != null

    val isVisible: Boolean
        get() = isLoaded && container?.visibility == View.VISIBLE

    /**
     * The expanded flag counts only when the options allow collapsing; otherwise
     * createNativeAdView always uses the plain banner layout.
     */
    val isExpanded: Boolean
        get() = expanded && bannerOptions.isCollapsible

    fun getAdUnitId(): String = adUnitId ?: ""

    @RequiresApi(Build.VERSION_CODES.R)
    private fun getInsets(insets: WindowInsets): Insets {
        return insets.getInsets(WindowInsets.Type.systemBars())
    }

    private fun createNativeAdView(): MaxNativeAdView {
        val layoutRes = if (isExpanded) R.layout.banner_layout_expanded else R.layout.banner_layout

        // Both layouts are bound with the same view ids, so the loader fills the same title, body,
        // icon, media and call-to-action fields whichever layout is chosen.
        val binder = MaxNativeAdViewBinder.Builder(layoutRes)
            .setTitleTextViewId(R.id.title_text_view)
            .setBodyTextViewId(R.id.body_text_view)
            .setIconImageViewId(R.id.icon_image_view)
            .setMediaContentViewGroupId(R.id.media_view_container)
            .setCallToActionButtonId(R.id.cta_button)
            .build()

        return MaxNativeAdView(binder, activity)
    }
    companion object {
        private const val TAG = "NativeBanner-Unity"
    }
}
