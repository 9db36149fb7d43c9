/*
 * Lists purchasable products and subscriptions as cards, each with title, description, price and a
 * button that passes the product back through onBuy. The owner supplies a map from product details
 * to their verified purchases. Setting that map copies its keys into a position-indexed list and
 * redraws. While binding, solvePurchases reads the server verification JSON of a product's single
 * purchase. It uses it to relabel the button and show expiry, payment-pending, purchased or
 * not-verified status.
 */
package com.calreza.homesig.adapters

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails
import com.calreza.homesig.R
import com.calreza.homesig.billing.BillingHandler
import com.calreza.homesig.util.Events
import com.crashlytics.android.answers.CustomEvent

import java.text.DateFormat
import java.text.SimpleDateFormat

class PurchaseAdapter(val activity: Activity,
                      private var onBuy: (SkuDetails) -> Unit) :
        RecyclerView.Adapter<PurchaseAdapter.ProductsViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    /**
     * Assigning this is the only way the rows change. The key list is rebuilt before the redraw so
     * onBindViewHolder indexes the new keys. HashMap has no fixed ordering, so row order follows
     * its iteration order.
     */
    var skuPurchases: HashMap<SkuDetails, List<BillingHandler.VerifiedPurchase>> = HashMap()
        set(value) {
            skuDetails = value.keys.toList()
            field = value
            notifyDataSetChanged()
        }

    var dateFormat: DateFormat = SimpleDateFormat("hh:mm:ss dd-MM-yy")

    /**
     * Row order used by onBindViewHolder; the setter of skuPurchases keeps it in step with that
     * map.
     */
    private var skuDetails = listOf<SkuDetails>()

    inner class ProductsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: CardView = itemView.findViewById(R.id.purchase_relativelayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductsViewHolder {
        val itemView = inflater.inflate(R.layout.purchase_item, parent, false)
        return ProductsViewHolder(itemView)
    }

    override fun getItemViewType(position: Int): Int {
        return skuPurchases.size
    }

    override fun getItemCount(): Int {
        return skuPurchases.size
    }

    override fun onBindViewHolder(holder: ProductsViewHolder, position: Int) {
        val current = skuDetails[position]

        holder.layout.findViewById<TextView>(R.id.purchase_name).text = current.title
        holder.layout.findViewById<TextView>(R.id.purchase_description).text = current.description

        holder.layout.findViewById<TextView>(R.id.purchase_price).text = (
                current.price + " " + current.priceCurrencyCode)

        // Reset on every bind; solvePurchases shows it again only when a verification exists, so a
        // recycled card does not keep an old status. The buy listener is set before solvePurchases
        // so an active subscription can replace it with the manage action.
        holder.layout.findViewById<TextView>(R.id.donation_history).visibility = View.GONE
        holder.layout.findViewById<Button>(R.id.purchase).setOnClickListener { onBuy(current) }
        solvePurchases(holder, current)
    }

    private fun solvePurchases(holder: ProductsViewHolder, skuDetails: SkuDetails) {
        // Null when the product has no purchases, has more than one, or its purchase has no
        // verification; then only the default button label is applied.
        val verification = skuPurchases[skuDetails]?.singleOrNull()?.verification

        // For subscriptions, a verified (status 200) unexpired one becomes a manage link with
        // expiry or pending status. An expired one keeps the Subscribe label, and any other status
        // shows not verified.
        if (skuDetails.type == "subs") {
            holder.layout.findViewById<Button>(R.id.purchase).text = activity.getText(R.string.subscribe)

            if (verification != null && verification["status"].asInt == 200) {
                val data = verification["data"].asJsonObject

                if (verification["expired"].asBoolean) {
                    return
                } else {
                    holder.layout.findViewById<Button>(R.id.purchase).text = activity.getString(R.string.subs_manage)
                    holder.layout.findViewById<Button>(R.id.purchase).setOnClickListener {
                        val answerEvent = CustomEvent("Google play")
                                .putCustomAttribute("action", "manage subscription")
                        Events.logCustom(answerEvent)

                        // Opens the store's subscription page for this app's package; the sku in
                        // the query is a fixed value, not taken from skuDetails.
                        val url = "https://play.google.com/store/account/subscriptions" +
                                "?sku=live_camera_sub&package=${activity.packageName}"

                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        activity.startActivityForResult(intent, 24)
                    }

                    holder.layout.findViewById<TextView>(R.id.donation_history).visibility = View.VISIBLE

                    // A paymentState of 0 shows payment pending; any other value shows the expiry
                    // time formatted with dateFormat.
                    if (data["paymentState"].asInt != 0) {
                        holder.layout.findViewById<TextView>(R.id.donation_history).text = (
                                activity.getString(R.string.subs_exptime) + " " +
                                        dateFormat.format(data["expiryTimeMillis"].asLong))
                    } else {
                        holder.layout.findViewById<TextView>(R.id.donation_history).text = (
                                activity.getString(R.string.payment_pending))
                    }
                }
            } else if (verification != null) {
                holder.layout.findViewById<TextView>(R.id.donation_history).visibility = View.VISIBLE
                holder.layout.findViewById<TextView>(R.id.donation_history).text = activity.getString(R.string.not_verified)
            }
        } else {
            holder.layout.findViewById<Button>(R.id.purchase).text = activity.getString(R.string.buy)

            // For one-time products, a purchaseState of 0 in verified data disables the button and
            // shows purchased; any other state shows payment pending.
            if (verification != null && verification["status"].asInt == 200) {
                if (verification["data"].asJsonObject["purchaseState"].asInt == 0) {
                    holder.layout.findViewById<Button>(R.id.purchase).isEnabled = false
                    holder.layout.findViewById<TextView>(R.id.donation_history).visibility = View.VISIBLE
                    holder.layout.findViewById<TextView>(R.id.donation_history).text = activity.getString(R.string.purchased)
                } else {
                    holder.layout.findViewById<TextView>(R.id.donation_history).visibility = View.VISIBLE
                    holder.layout.findViewById<TextView>(R.id.donation_history).text = (
                            activity.getString(R.string.payment_pending))
                }
            } else if (verification != null) {
                holder.layout.findViewById<TextView>(R.id.donation_history).visibility = View.VISIBLE
                holder.layout.findViewById<TextView>(R.id.donation_history).text = activity.getString(R.string.not_verified)
            }
        }
    }
}
