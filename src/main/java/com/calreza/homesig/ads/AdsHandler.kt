package com.calreza.homesig.ads

import android.app.Activity
import android.view.View
import androidx.lifecycle.Observer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.calreza.homesig.R
import com.calreza.homesig.billing.BillingHandler
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

/**
 * Owns the banner and interstitial for one activity. Call init() once before use and destroy()
 * when the activity is finished.
 */
class AdsHandler(private val activity: Activity, private val adView: AdView, private val billingHandler: BillingHandler) {
    private val mInterstitialAd: InterstitialAd = InterstitialAd(activity)

    var showAds = true

    /**
     * One valid purchase or live paid subscription turns ads off. Nothing here turns them back on,
     * so showAds stays false once cleared. The banner is re-resolved after every update, even an
     * empty one.
     */
    private val verifiedPurchasesListener = Observer<HashMap<SkuDetails, List<BillingHandler.VerifiedPurchase>>> {
        it.forEach {
            it.value.forEach {
                if(it.verification["status"].asInt == 200) {
                    val data = it.verification["data"].asJsonObject
                    if(it.verification["type"].asString == BillingClient.SkuType.SUBS) {
                        if(!it.verification["expired"].asBoolean) {//still valid
                            // In the Play Developer API, paymentState 0 means the payment is still
                            // pending, so only a settled subscription hides ads.
                            if(data["paymentState"].asInt != 0) {
                                showAds = false//premium payment state
                            }
                        }
                    }else {//purchase
                        if(data["purchaseState"].asInt == 0) {
                            showAds = false//valid purchase
                        }
                    }
                }
            }
        }

        resolveBanner()
    }

    private val adListener = object: AdListener() {

        override fun onAdLoaded() {
            // Code to be executed when an ad finishes loading.
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            // Code to be executed when an ad request fails.
        }

        override fun onAdOpened() {
            // Code to be executed when the ad is displayed.
        }

        override fun onAdClicked() {
            // Code to be executed when the user clicks on an ad.
        }

        override fun onAdLeftApplication() {
            // Code to be executed when the user has left the app.
        }

        // Reload straight away so the next showInterstinal() call finds an ad ready.
        override fun onAdClosed() {
            // Code to be executed when the interstitial ad is closed.
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        }
    }

    fun init() {
        // observeForever ignores lifecycle, so destroy() must remove this observer or it keeps the
        // activity reachable.
        billingHandler.skuPurchases.observeForever(verifiedPurchasesListener)

        //interstitialAd
        mInterstitialAd.adUnitId = activity.getString(R.string.interstitial_id)
        mInterstitialAd.adListener = adListener
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * Does nothing if ads are off or no ad has finished loading yet. The request is not queued.
     */
    fun showInterstinal() {
        if(showAds) {
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
        }
    }

    private fun resolveBanner() {
        if(showAds) {
            val adRequest = AdRequest.Builder().build()
            adView.visibility = View.VISIBLE
            adView.loadAd(adRequest)
        }else{
            adView.isEnabled = false
            adView.visibility = View.GONE
        }
    }

    fun destroy() {
        billingHandler.skuPurchases.removeObserver(verifiedPurchasesListener)
    }
}
