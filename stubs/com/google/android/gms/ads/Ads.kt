// Stand-in for Google Mobile Ads (an ad service): the banner is a plain view that loads nothing,
// and the interstitial never loads, so it is never shown.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClicked() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded = false

    fun loadAd(request: AdRequest) {
        // Calls back at once, inside loadAd; the real SDK calls back later.
        adListener?.onAdFailedToLoad(ERROR_CODE_NO_FILL)
    }

    fun show() {}

    private companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}
