/*
 * Wraps the Play Billing client for one activity: it loads SKU details and owned purchases,
 * acknowledges and server-verifies each bought item, and publishes a map from SKU details to
 * verified purchases through LiveData. `init` must finish before the purchases listener fires,
 * because the listener copies `skuPurchases.value` with a non-null assertion. Both `init` and
 * `billingFlow` wait on `establishConnection`, which holds only one pending callback at a time.
 * Purchase updates are re-verified on the main scope and merged into a copy of the map, which then
 * replaces the LiveData value.
 */
package com.calreza.homesig.billing

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.calreza.homesig.firebase.Functions
import com.calreza.homesig.util.Events
import com.calreza.homesig.util.Main
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.PurchaseEvent
import com.google.gson.JsonObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import timber.log.Timber

class BillingHandler
constructor(val activity: Activity){
	private lateinit var billingClient: BillingClient
	private var skuList : List<String> = listOf("")
	private var functions = Functions()
	// Null until `init` connects; each key is a loaded SKU and its value holds that SKU's verified
	// purchases, possibly empty.
	var skuPurchases = MutableLiveData<HashMap<SkuDetails, List<VerifiedPurchase>>>()

	init {
		val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
			Timber.d("responseCode:${billingResult.responseCode} purchases:$purchases")

			Main.scope.launch {
				// A shallow HashMap copy: the lists and VerifiedPurchase objects are still shared,
				// so in-place updates also change objects in the current value.
				val retSkuPurchases = HashMap(skuPurchases.value!!)

				purchases?.forEach { purchase ->
					PurchaseEvent()
						.putItemId(purchase.sku)
						.putItemType(purchase.purchaseState.toString())
						.putSuccess(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
						.putCustomAttribute("response", billingResult.responseCode)
						.also { Events.logPurchase(it) }

					// Non-OK results are logged as events but never merged.
					if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
						reassignVerifiedPurchases(retSkuPurchases, purchase)
					}

					// Assigned once per purchase; a null or empty purchases list leaves the value
					// untouched.
					skuPurchases.value = retSkuPurchases
				}
			}
		}

		billingClient = BillingClient.newBuilder(activity)
			.setListener(purchasesUpdatedListener)
			.enablePendingPurchases()
			.build()
	}

	// Re-verifies the purchase and replaces or appends it in the list of its matching SKU
	private suspend fun reassignVerifiedPurchases(retSkuPurchases: HashMap<SkuDetails, List<VerifiedPurchase>>, purchase: Purchase) {
		// Matches by SKU string, so a purchase whose SKU was not loaded in `init` is dropped.
		retSkuPurchases.forEach { skuPurchase ->
			if (purchase.sku == skuPurchase.key.sku) {
				val skuSubtype = skuPurchase.key.type
				// Verification runs before the search, so every matching update makes an
				// acknowledge or verify call.
				val newVerifiedPurchase = handlePurchase(skuSubtype, purchase)
				var purchaseFound = false

				// An entry with the same orderId is updated in place rather than duplicated.
				skuPurchase.value.forEach { verifiedPurchase ->
					if (verifiedPurchase.purchase.orderId == purchase.orderId) {
						verifiedPurchase.purchase = newVerifiedPurchase.purchase
						verifiedPurchase.verification = newVerifiedPurchase.verification
						purchaseFound = true
					}
				}

				if (!purchaseFound) {
					// Stored lists come from `map` as read-only Lists, so a mutable copy is built;
					// replacing the value of an existing key is not a structural change and does
					// not disturb the surrounding forEach.
					val newVerifiedPurchases = ArrayList<VerifiedPurchase>(retSkuPurchases[skuPurchase.key]!!)
					newVerifiedPurchases.apply {
						add(
							newVerifiedPurchase
						)
					}
					retSkuPurchases[skuPurchase.key] = newVerifiedPurchases
				}
			}
		}
	}

	// Suspends until the connection outcome arrives. For example, with SKUs a and b and one owned
	// purchase of a, the map becomes a → [verified a] and b → [].
	suspend fun init(skuList : List<String>) {
		suspendCoroutine<Boolean> { continuation ->
			establishConnection { connected ->
				Main.scope.launch {
					if (connected) {
						// Must be set before getSkuDetails, which reads skuList.
						this@BillingHandler.skuList = skuList
						val skuSkuDetails = ArrayList<SkuDetails>()
						skuSkuDetails.addAll(getSkuDetails(BillingClient.SkuType.INAPP))
						skuSkuDetails.addAll(getSkuDetails(BillingClient.SkuType.SUBS))
						val skuPurchases = ArrayList<Purchase>()
						skuPurchases.addAll(getPurchases(BillingClient.SkuType.INAPP))
						skuPurchases.addAll(getPurchases(BillingClient.SkuType.SUBS))

						val retSkuPurchases = HashMap<SkuDetails, List<VerifiedPurchase>>()
						skuSkuDetails.forEach { skuDetails ->
							val purchases = skuPurchases.filter { purchase -> purchase.sku == skuDetails.sku }
							retSkuPurchases[skuDetails] =
								purchases.map { handlePurchase(skuDetails.type, it) }
						}

						this@BillingHandler.skuPurchases.value = retSkuPurchases
					}

					// Resumes on failure too, so the caller continues with skuPurchases left
					// unchanged.
					continuation.resume(connected)
				}
			}
		}
	}

	// A failed query yields an empty list, so that SKU type simply contributes no keys.
	private suspend fun getSkuDetails(skuType:String):List<SkuDetails> {
		val params = SkuDetailsParams
			.newBuilder()
			.setSkusList(skuList)
			.setType(skuType)

		return suspendCoroutine { continuation ->
			billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
				Timber.d("responseCode:${billingResult.responseCode} skuDetailsList:$skuDetailsList")

				if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
					continuation.resume(skuDetailsList)
				} else {
					continuation.resume(listOf())
				}
			}
		}
	}

	// Synchronous query; a non-OK response gives an empty list.
	private fun getPurchases(skuType: String): List<Purchase> {
		val ret = ArrayList<Purchase>()
		val result = billingClient.queryPurchases(skuType)

		Timber.d("responseCode:${result.responseCode} skuDetailsList:${result.purchasesList}")

		if (result.responseCode == BillingClient.BillingResponseCode.OK) {
			ret.addAll(result.purchasesList)
		}

		return ret
	}

	private suspend fun handlePurchase(skuType: String, purchase:Purchase):VerifiedPurchase {
		// Only PURCHASED items are acknowledged and sent for server verification; other states get
		// a stub object with status 500 and no network call.
		val responseData = if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
			if (!purchase.isAcknowledged) {
				// The acknowledgment result is only logged; verification proceeds whatever it
				// returns.
				acknowledgePurchase(purchase)
			}

			verifyPurchase(skuType, purchase)
		} else {
			JsonObject().apply {
				addProperty("status", 500)
			}
		}

		return VerifiedPurchase(purchase, responseData)
	}

	private suspend fun acknowledgePurchase(purchase: Purchase) {
		val acknowledgePurchaseParams =
			AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchase.purchaseToken)
				.build()

		return suspendCoroutine { continuation ->
			billingClient.acknowledgePurchase(acknowledgePurchaseParams) {
				Timber.d(it.responseCode.toString())
				continuation.resume(Unit)
			}
		}
	}

	private suspend fun verifyPurchase(skuType: String, purchase: Purchase):JsonObject {
		// Any type other than INAPP is verified as a subscription.
		return when(skuType) {
				BillingClient.SkuType.INAPP -> {
					functions.verifyProduct(purchase.sku, purchase.purchaseToken, purchase.packageName)
				}
				else -> {
					functions.verifySubscription(purchase.sku, purchase.purchaseToken, purchase.packageName)
				}
			}
	}

	// Returns once the flow is launched, not when the purchase completes; the outcome arrives
	// through purchasesUpdatedListener.
	suspend fun billingFlow(skuDetails: SkuDetails) {
		val flowParams = BillingFlowParams.newBuilder()
			.setSkuDetails(skuDetails)
			.build()

		suspendCoroutine<Boolean> { continuation ->
			establishConnection { connected ->
				if (connected) {
					CustomEvent("launchBillingFlow")
						.putCustomAttribute("title", skuDetails.title)
						.putCustomAttribute("price", skuDetails.price)
						.putCustomAttribute("priceCurrencyCode", skuDetails.priceCurrencyCode)
						.also { Events.logCustom(it) }

					Timber.d("skuDetails $skuDetails")

					billingClient.launchBillingFlow(activity, flowParams)
				}

				continuation.resume(connected)
			}
		}
	}

	// Pending connection callback; it is invoked at most once and then cleared
	private var onConnected : ((Boolean) -> Unit)? = null
	// When the client is already ready, the callback runs at once and is cleared; startConnection
	// is still called, and its later callback then finds null and does nothing.
	private fun establishConnection(onConnected: ((Boolean) -> Unit)?) {
		this.onConnected = onConnected
		if (billingClient.isReady) {
			this.onConnected?.invoke(true)
			this.onConnected = null
		}
		billingClient.startConnection(object : BillingClientStateListener {
			override fun onBillingServiceDisconnected() {
				Timber.d("onBillingServiceDisconnected")
				// A disconnect before setup finishes reports false to the waiting caller.
				this@BillingHandler.onConnected?.invoke(false)
				this@BillingHandler.onConnected = null
			}
			override fun onBillingSetupFinished(billingResult: BillingResult) {
				Timber.d("responseCode:${billingResult.responseCode}")
				// Only an OK setup result counts as connected.
				this@BillingHandler.onConnected
					?.invoke(billingResult.responseCode == BillingClient.BillingResponseCode.OK)
				this@BillingHandler.onConnected = null
			}
		})
	}

	suspend fun asyncConsumePurchase(purchase: Purchase) {
		val params = ConsumeParams.newBuilder()
			.setPurchaseToken(purchase.purchaseToken)
			.setDeveloperPayload(purchase.developerPayload)

		// The consume result is only logged; the coroutine always resumes with Unit.
		return suspendCoroutine { continuation ->
			billingClient.consumeAsync(params.build()) { responseCode, purchaseToken ->
				Timber.d("responseCode: $responseCode and $purchaseToken")
				continuation.resume(Unit)
			}
		}
	}

	// Fields are mutable so that reassignVerifiedPurchases can refresh existing instances in
	// place.
	class VerifiedPurchase(var purchase: Purchase, var verification:JsonObject) {
		override fun toString(): String {
			return "VerifiedPurchase(purchase=$purchase, verification=$verification)"
		}
	}
}
