/*
 * Loads one AppLovin MAX native ad for an ad unit and shows it as a full-screen black overlay on
 * the activity's content view, reporting each stage to a UnityNativeAdCallback. load() creates the
 * loader and keeps the latest ad it delivers. show() needs a loaded ad; on the UI thread it
 * renders the ad into a freshly inflated view and pads it away from the screen edges. Unless the
 * options ask for a manual countdown, a background timer keeps the close button disabled until the
 * countdown reaches zero. close() and destroy() both release the ad and remove the overlay, but
 * only close() reports the closing to the callback.
 */
package com.quarotor.ads.plugin.maxandroid

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder

/**
 * Holds one ad at a time; nativeAd and container are shared between the caller's thread, the UI
 * thread and the countdown thread.
 */
class NativeFull(
        private val activity: Activity,
        private var callback: UnityNativeAdCallback,
        private val options: FullOptions
) {

    private var nativeAdLoader: MaxNativeAdLoader? = null
    private var nativeAd: MaxAd? = null
    private var rawAdUnitId: String? = null
    private var nativeAdView: MaxNativeAdView? = null
    private var container: FrameLayout? = null
    private var countdownText: TextView? = null
    private var closeButtonContainer: View? = null
    /**
     * Seconds left before the close button is enabled; the timer thread decrements it while UI
     * runnables read it, and startCountdown may reset it mid-run.
     */
    @Volatile
    private var countdownTimer = 0

    /**
     * True while a timer thread is running, so that startCountdown never starts a second one.
     */
    @Volatile
    private var isCountdown = false
    /**
     * Set only after the overlay is attached without error; close() clears it, destroy() leaves it
     * as it is.
     */
    var isShow: Boolean = false
        private set

    /**
     * Empty until load() has been called.
     */
    val adUnitId: String
        get() = rawAdUnitId ?: ""

    private val isPortrait: Boolean
        get() = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * Returns the portrait layout in every orientation; orientation only decides which margins
     * show() pads.
     */
    private val layout: Int
        get() {
            return R.layout.full_layout_portrait
        }

    /**
     * Each call builds a new loader and listener, and nativeAd is updated only by that newest
     * loader's callbacks.
     */
    fun load(adUnitId: String) {
        Log.d(TAG, "Loading native full-screen ad for ad unit ID: $adUnitId")
        rawAdUnitId = adUnitId
        nativeAdLoader = MaxNativeAdLoader(adUnitId, activity)
        nativeAdLoader?.setNativeAdListener(object : MaxNativeAdListener() {
            override fun onNativeAdLoaded(maxNativeAdView: MaxNativeAdView?, ad: MaxAd) {
                Log.d(TAG, "Native full-screen ad loaded")
                // The ad this one replaces is released.
                nativeAd?.let { nativeAdLoader?.destroy(it) }
                nativeAd = ad
                nativeAdView = maxNativeAdView
                callback.onNativeAdLoaded()
            }

            override fun onNativeAdLoadFailed(adUnitId: String, maxError: MaxError) {
                Log.e(
                        TAG, "Error loading full-screen ad $adUnitId: code=${maxError.code}, message=${maxError.message}"
                )
                callback.onNativeAdLoadFailed(maxError)
            }

            override fun onNativeAdClicked(ad: MaxAd) {
                Log.d(TAG, "Native full-screen ad clicked")
                callback.onNativeAdClicked()
            }
        })
        nativeAdLoader?.setRevenueListener { ad ->
            Log.d(TAG, "Native full-screen ad revenue paid: ${ad.revenue} - ${ad.networkName}")
            callback.onNativeAdRevenuePaid(ad.revenue, ad.networkName)
        }
        nativeAdLoader?.loadAd()
    }

    fun show() {
        // Checked on the caller's thread before any UI work; a missing ad fails with code 0 and
        // nothing is added to the screen.
        if (nativeAd == null) {
            Log.e(TAG, "NativeAd is null. Make sure to load the ad before showing it.")
            callback.onNativeAdShowFailed(0, "Ad is not loaded")
            return
        }
        activity.runOnUiThread {
            try {
                // A second show replaces the overlay of the first.
                (container?.parent as? ViewGroup)?.removeView(container)
                container = FrameLayout(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    setBackgroundColor(Color.BLACK)
                }

                val adView = createNativeAdView()
                // Fills the views that the binder maps to the ad's title, body, icon, media and
                // call-to-action.
                nativeAdLoader?.render(adView, nativeAd!!)

                // If the layout lacks these IDs, startCountdown returns at once and there is no
                // close button to tap.
                countdownText = adView.findViewById(R.id.countdown_text)
                closeButtonContainer = adView.findViewById(R.id.btn_close_container)
                closeButtonContainer?.setOnClickListener { close() }
                // In manual mode no timer starts and the close button stays invisible.
                if (!options.isManualCountdown)
                    startCountdown()
                else
                    closeButtonContainer?.visibility = View.INVISIBLE

                val layout = FrameLayout(activity)
                val portrait = isPortrait
                // Margin in pixels; for example, 36 dp at density 2.75 gives 99 px.
                val dp36 = getDp(36)
                val params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
                // Portrait pads the top and bottom, landscape pads the left and right, so the ad
                // stays inset along its long axis.
                if (portrait) {
                    params.topMargin = dp36
                    params.bottomMargin = dp36
                } else {
                    params.leftMargin = dp36
                    params.rightMargin = dp36
                }
                layout.layoutParams = params
                val adViewParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
                layout.addView(adView, adViewParams)
                container?.addView(layout)

                // Attached last, once the view tree is built; the z value then lifts it above its
                // sibling views.
                activity.findViewById<ViewGroup>(android.R.id.content).addView(container)
                container?.z = 200f

                // Keep the ad clear of the system bars
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Runs again on every inset dispatch, so margins follow the bars as they
                    // change. For example, a 63 px top bar plus 99 px gives a 162 px top margin.
                    // The insets are returned unconsumed.
                    container?.setOnApplyWindowInsetsListener { _, insets ->
                        val systemInsets = insets.getInsets(WindowInsets.Type.systemBars())
                        val lp = layout.layoutParams as FrameLayout.LayoutParams
                        if (portrait) {
                            lp.topMargin = systemInsets.top + dp36
                            lp.bottomMargin = systemInsets.bottom + dp36
                        } else {
                            lp.leftMargin = systemInsets.left + dp36
                            lp.rightMargin = systemInsets.right + dp36
                        }
                        layout.layoutParams = lp
                        insets
                    }
                } else {
                    // Read once here; if the insets are not available yet, the margins stay at
                    // plain dp36.
                    val insets = container?.rootWindowInsets
                    if (insets != null) {
                        val lp = layout.layoutParams as FrameLayout.LayoutParams
                        if (portrait) {
                            lp.topMargin = insets.systemWindowInsetTop + dp36
                            lp.bottomMargin = insets.systemWindowInsetBottom + dp36
                        } else {
                            lp.leftMargin = insets.systemWindowInsetLeft + dp36
                            lp.rightMargin = insets.systemWindowInsetRight + dp36
                        }
                        layout.layoutParams = lp
                    }
                }

                isShow = true
                callback.onNativeAdImpression()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to show ad: " + e.message)
                callback.onNativeAdShowFailed(1, e.message.toString())
            }
        }
    }

    /**
     * The ad is released and nativeAd cleared on the calling thread, so another load() is needed
     * before show() can succeed again. The overlay is removed later on the UI thread.
     */
    fun close() {
        try {
            nativeAdLoader?.destroy(nativeAd)
            nativeAd = null
            // Unity calls from its own thread, and views may only be touched on the UI thread.
            activity.runOnUiThread {
                activity.findViewById<ViewGroup>(android.R.id.content).removeView(container)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error when destroying ad: " + e.message)
        }
        // Reached even if destroying the ad threw, so the callback always hears about the close.
        isShow = false
        callback.onNativeAdClosed()
    }

    /**
     * Silent teardown: it sends no callback and leaves isShow untouched.
     */
    fun destroy() {
        if (nativeAd != null) {
            try {
                nativeAdLoader?.destroy(nativeAd)
                nativeAd = null
            } catch (e: Exception) {
                Log.e(TAG, "Error when destroying fullscreen ad: " + e.message)
            }
        }
        if (container != null) {
            activity.runOnUiThread {
                activity.findViewById<ViewGroup>(android.R.id.content).removeView(container)
                // Cleared inside the UI runnable, after the view has been removed.
                container = null
            }
        }
    }

    private fun startCountdown() {
        // Both views must exist, or the countdown is skipped and the button keeps its layout
        // defaults.
        if (closeButtonContainer == null || countdownText == null) return
        if (isCountdown) {
            // A running thread simply continues from the full time again, which restarts the wait
            // without starting a new thread.
            countdownTimer = options.countdownTime
            return
        }

        // The button is shown but dimmed and disabled until the countdown ends.
        activity.runOnUiThread {
            closeButtonContainer?.visibility = View.VISIBLE
            closeButtonContainer?.isEnabled = false
            closeButtonContainer?.alpha = 0.5f
        }
        countdownTimer = options.countdownTime
        // Each second posts the current value, sleeps, then decrements. With countdownTime 5 it
        // shows 5, 4, 3, 2, 1, then "X" about five seconds later. A time of zero or less skips
        // straight to enabling the button.
        val timerThread = Thread {
            try {
                while (countdownTimer > 0) {
                    activity.runOnUiThread { countdownText?.text = countdownTimer.toString() }
                    Thread.sleep(1000)
                    countdownTimer--
                }
                activity.runOnUiThread {
                    countdownText?.text = "X"
                    closeButtonContainer?.isEnabled = true
                    closeButtonContainer?.alpha = 1.0f
                }
                isCountdown = false
            } catch (e: InterruptedException) {
                isCountdown = false
                Log.e(TAG, "Countdown interrupted", e)
            }
        }
        // Set before start() so that a call arriving straight after this one already sees a
        // countdown running.
        isCountdown = true
        timerThread.start()
    }

    /**
     * A new inflated view on each show(), with the binder mapping layout IDs to the ad's asset
     * slots.
     */
    private fun createNativeAdView(): MaxNativeAdView {
        val binder = MaxNativeAdViewBinder.Builder(layout).setTitleTextViewId(R.id.ad_headline)
                .setBodyTextViewId(R.id.ad_body).setIconImageViewId(R.id.ad_app_icon)
                .setMediaContentViewGroupId(R.id.ad_media)
                .setCallToActionButtonId(R.id.ad_call_to_action).build()
        return MaxNativeAdView(binder, activity)
    }

    /**
     * True from the load callback until close() or destroy() clears nativeAd.
     */
    fun isAdAvailable(): Boolean = nativeAd != null

    /**
     * Converts dp to pixels and truncates the result, so 36 dp at density 1.5 gives 54 px.
     */
    private fun getDp(dp: Int): Int {
        val density = activity.resources.displayMetrics.density
        return (dp * density).toInt()
    }

    companion object {
        private const val TAG = "NativeFull-Unity"
    }
}
