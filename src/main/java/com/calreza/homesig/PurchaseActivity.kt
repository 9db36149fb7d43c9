/*
 * Shows the in-app purchase screen, where choosing an item in the SKU list starts a billing flow
 * for it. A billing handler is created inside a coroutine on Main.scope and initialised with two
 * SKU IDs. Its purchase map is then pushed into the adapter each time it changes. The
 * subscriptions card is hidden, and the action-bar home button acts as back.
 */
package com.calreza.homesig

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calreza.homesig.adapters.PurchaseAdapter
import com.calreza.homesig.billing.BillingHandler
import com.calreza.homesig.util.Events
import com.calreza.homesig.util.Main
import com.crashlytics.android.answers.ContentViewEvent
import com.crashlytics.android.answers.CustomEvent
import kotlinx.coroutines.launch

class PurchaseActivity : AppCompatActivity() {

    private lateinit var billingHandler: BillingHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.purchases))
        setContentView(R.layout.purchase_layout)

        val contentViewEvent = ContentViewEvent()
                .putContentName("PurchaseActivity")
                .putContentType("activity")
        Events.logContentView(contentViewEvent)

        initAdaptor()
    }

    private fun initAdaptor() {
        //Places to show the different SKUs in the UI.
        val adapter = PurchaseAdapter(
                this
        ) { details ->
            Main.scope.launch {
                billingHandler.billingFlow(details)
            }
        }

        findViewById<RecyclerView>(R.id.purchases_recycle_view).adapter = adapter
        // A RecyclerView draws no rows without a layout manager; this one stacks the items
        // vertically.
        findViewById<RecyclerView>(R.id.purchases_recycle_view).layoutManager = LinearLayoutManager(this)

        // Initialize with the SKU IDs.
        Main.scope.launch {
            billingHandler = BillingHandler(this@PurchaseActivity)
            // The observer below is registered in the same coroutine, so it starts only after init
            // has returned.
            billingHandler.init(listOf("live_camera_sub", "remove_ads"))

            // Update the adapter when the SKU purchases change.
            billingHandler.skuPurchases.observeForever { map ->
                adapter.skuPurchases = map
            }
        }
        // The subscriptions card is hidden.
        findViewById<CardView>(R.id.subs_card).visibility = View.GONE

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // This returns from the whole function, reporting the up press as handled once
                // back navigation has run.
                onBackPressed()
                return true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // Opens the Google Play page where users view their subscriptions.
    private inner class SubscriptionsClickListener : View.OnClickListener {

        override fun onClick(clickedView: View) {
            val answerEvent = CustomEvent("Google play")
                    .putCustomAttribute("action","subscriptions")
            Events.logCustom(answerEvent)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("http://play.google.com/store/account/subscriptions")

            // Request code 24 is the value onActivityResult would receive for a result from this
            // launch.
            startActivityForResult(intent, 24)
        }
    }

}
