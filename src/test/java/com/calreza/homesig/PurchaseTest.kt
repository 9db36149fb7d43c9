/*
 * Checks the purchases screen and the ad banner against store states set through Host.store.
 * purchaseRows builds a PurchaseActivity, waits until every product has a row and maps each row by
 * its title. texts reads four fields of a row, giving null for hidden ones. The tests cover
 * listing and buying, the status text and button for each verification answer, and whether the
 * banner shows.
 */
package com.calreza.homesig

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.firebase.functions.FirebaseFunctions
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat

/** The purchases screen and the ads. */
@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private fun purchaseRows(intent: Intent? = null): Map<String, View> {
        val activity = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.purchases_recycle_view)
        // Products load asynchronously, so rows are read only once the adapter counts all of them.
        Host.waitFor("the products") { list.adapter!!.itemCount == BillingClient.products.size }
        // Laid out so the RecyclerView creates its rows before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        // Keyed by title, so two rows with the same title would leave only the last.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.purchase_name).text.toString() }
    }

    /**
     * null stands for a field that is not VISIBLE, so GONE and INVISIBLE look the same.
     */
    private fun View.texts() = listOf(R.id.purchase_description, R.id.purchase_price, R.id.donation_history, R.id.purchase)
        .map { id -> findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else null } }

    @Test
    fun productsAreListedAndABuyThatIsVerifiedShowsPurchased() {
        Host.store()
        // Products are added without purchases, so both rows start unowned.
        BillingClient.products += listOf(Host.product("live_camera_sub"), Host.product("remove_ads"))
        val host = Host()
        host.menu(R.id.purchases)
        val opened = shadowOf(host.activity).nextStartedActivity
        assertEquals(PurchaseActivity::class.java.name, opened.component!!.className)
        val rows = purchaseRows(opened)
        assertEquals(listOf("live_camera_sub description", "1.99 EUR", null, "Subscribe"), rows.getValue("live_camera_sub title").texts())
        assertEquals(listOf("remove_ads description", "1.99 EUR", null, "Buy"), rows.getValue("remove_ads title").texts())

        // flowPurchase is what the next buy returns, and verifyProduct now answers with
        // purchaseState 0, a completed purchase.
        BillingClient.flowPurchase = Host.purchase("remove_ads")
        FirebaseFunctions.getInstance().register("verifyProduct") { Host.product() }
        rows.getValue("remove_ads title").findViewById<Button>(R.id.purchase).performClick()
        // A new activity is built so the row is read with the state after the buy.
        val row = purchaseRows().getValue("remove_ads title")
        assertEquals("Purchased", row.texts()[2])
        assertEquals(false, row.findViewById<Button>(R.id.purchase).isEnabled)
    }

    @Test
    fun eachVerificationShowsItsStatus() {
        // Formatted in the test's default time zone from the expiryTimeMillis that
        // Host.subscription uses.
        val expiry = SimpleDateFormat("hh:mm:ss dd-MM-yy").format(1_900_000_000_000)
        for ((owned, status) in listOf(
            ("remove_ads" to Host.product(purchaseState = 1)) to listOf("Payment pending", "Buy"),
            ("remove_ads" to null) to listOf("Not verified", "Buy"),
            ("live_camera_sub" to Host.subscription(paymentState = 0)) to listOf("Payment pending", "Manage subscription"),
            ("live_camera_sub" to Host.subscription()) to listOf("Renews or expires at $expiry", "Manage subscription"),
            ("live_camera_sub" to Host.subscription(expired = true)) to listOf(null, "Subscribe"),
            ("live_camera_sub" to null) to listOf("Not verified", "Subscribe"))) {
            // Each case owns a single product; drop(2) compares only the history text and the
            // button text.
            Host.store(owned)
            val row = purchaseRows().getValue("${owned.first} title")
            assertEquals(owned.toString(), status, row.texts().drop(2))
            // Only a current or payment-pending subscription gets the manage button, which opens
            // the Play subscriptions page for that sku.
            if (status[1] == "Manage subscription") {
                row.findViewById<Button>(R.id.purchase).performClick()
                assertEquals("https://play.google.com/store/account/subscriptions?sku=live_camera_sub&package=com.calreza.homesig",
                    shadowOf(row.context as PurchaseActivity).nextStartedActivity.dataString)
            }
        }
    }

    @Test
    fun bannerGoesOnlyOnceAPurchaseOrPaidSubscriptionIsVerified() {
        for ((owned, visibility) in listOf(
            ("remove_ads" to Host.product()) to View.GONE,
            ("remove_ads" to null) to View.VISIBLE,
            ("live_camera_sub" to Host.subscription()) to View.GONE,
            ("live_camera_sub" to Host.subscription(paymentState = 0)) to View.VISIBLE)) {
            Host.store(owned)
            // A fresh Host per case reads the banner after the store is set; for example, a
            // subscription with paymentState 0 keeps the banner visible.
            assertEquals(owned.toString(), visibility, Host().activity.findViewById<View>(R.id.ad_view).visibility)
        }
    }
}
