// Stand-in for the Play billing library (a billing service). It connects and answers on the main
// thread, but holds no products and no purchases, and its buy flow answers unpaid
// (USER_CANCELED). Only a test's own call fills products, purchases or flowPurchase, which the
// buy flow then reports as bought.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    private val main = Handler(Looper.getMainLooper())

    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        main.post { stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        val found = products.filter { it.sku in params.skus && it.type == params.type }
        main.post { responseListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), found) }
    }

    /**
     * Returns only purchases whose SKU is listed in products with the asked type, so a purchase of
     * an unlisted product is never reported; Play returns owned purchases without any product
     * query.
     */
    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingResponseCode.OK,
        purchases.filter { purchase -> products.any { it.sku == purchase.sku && it.type == skuType } })

    /**
     * Answers OK but leaves the purchase's acknowledged flag unchanged, where Play marks the
     * purchase acknowledged.
     */
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        main.post { responseListener.onAcknowledgePurchaseResponse(BillingResult(BillingResponseCode.OK)) }
    }

    fun consumeAsync(params: ConsumeParams, responseListener: ConsumeResponseListener) {
        // A token matching no purchase still answers OK, where Play reports an error.
        purchases.removeAll { it.purchaseToken == params.purchaseToken }
        main.post { responseListener.onConsumeResponse(BillingResult(BillingResponseCode.OK), params.purchaseToken) }
    }

    /**
     * Opens no purchase screen and ignores the activity; the answer arrives through the listener.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val bought = flowPurchase?.takeIf { it.sku == params.skuDetails.sku }
        bought?.let { purchases += it }
        main.post {
            if (bought == null) listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            else listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(bought))
        }
        return BillingResult(BillingResponseCode.OK)
    }

    class Builder internal constructor() {
        /**
         * Builds without a listener or enablePendingPurchases, where the library's build throws.
         */
        private var listener = PurchasesUpdatedListener { _, _ -> }

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    companion object {
        /** What the store sells and what the user owns: empty unless a test adds to them. */
        val products = ArrayList<SkuDetails>()
        val purchases = ArrayList<Purchase>()
        /** The purchase that the buy flow reports for its SKU; null answers unpaid. */
        var flowPurchase: Purchase? = null

        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

class BillingResult(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

/** A product as the store describes it in JSON; two are equal when their JSON is. */
class SkuDetails(private val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    val type: String get() = json.optString("type")
    val title: String get() = json.optString("title")
    val description: String get() = json.optString("description")
    val price: String get() = json.optString("price")
    val priceCurrencyCode: String get() = json.optString("price_currency_code")

    override fun equals(other: Any?) = other is SkuDetails && other.originalJson == originalJson
    override fun hashCode() = originalJson.hashCode()
    override fun toString() = "SkuDetails: $originalJson"
}

/** A purchase as the store reports it in JSON; store state 4 is pending, any other purchased. */
class Purchase(private val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val sku: String get() = json.optString("productId")
    val orderId: String get() = json.optString("orderId")
    val packageName: String get() = json.optString("packageName")
    val purchaseToken: String get() = json.optString("purchaseToken")
    val developerPayload: String get() = json.optString("developerPayload")
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged")
    val purchaseState: Int get() = if (json.optInt("purchaseState") == 4) PurchaseState.PENDING else PurchaseState.PURCHASED

    override fun toString() = "Purchase: $originalJson"

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>)
}

class SkuDetailsParams private constructor(internal val skus: List<String>, internal val type: String) {
    class Builder internal constructor() {
        private var skus = listOf<String>()
        private var type = ""

        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(internal val skuDetails: SkuDetails) {
    class Builder internal constructor() {
        private lateinit var skuDetails: SkuDetails

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(internal val purchaseToken: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = PurchaseTokenParamsBuilder(::AcknowledgePurchaseParams)
    }
}

class ConsumeParams private constructor(internal val purchaseToken: String) {
    companion object {
        @JvmStatic
        fun newBuilder() = PurchaseTokenParamsBuilder(::ConsumeParams)
    }
}

/** Builds the parameters that name a purchase by its token. */
class PurchaseTokenParamsBuilder<T> internal constructor(private val create: (String) -> T) {
    private var purchaseToken = ""

    fun setPurchaseToken(purchaseToken: String) = apply { this.purchaseToken = purchaseToken }
    /**
     * The payload is dropped; the library's builder keeps it.
     */
    fun setDeveloperPayload(developerPayload: String) = this
    fun build() = create(purchaseToken)
}
