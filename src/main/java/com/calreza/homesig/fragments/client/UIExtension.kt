/*
 * Builds the client's view-side pieces when the view is created and keeps the shared ones in the
 * bag: the snack, the billing handler and the ads handler, which the other extensions read from
 * there. The command list adapter stays private, and hub feeds it: "command" appends a row and
 * "signedOut" empties the list. Billing queries start in a coroutine, so purchase results arrive
 * later through the billing handler rather than during onViewCreated.
 */
package com.calreza.homesig.fragments.client

import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calreza.homesig.PurchaseActivity
import com.calreza.homesig.R
import com.calreza.homesig.adapters.NotificationsAdapter
import com.calreza.homesig.ads.AdsHandler
import com.calreza.homesig.billing.BillingHandler
import com.calreza.homesig.fragments.Extension
import com.calreza.homesig.util.AboutDialog
import com.calreza.homesig.util.Command
import com.calreza.homesig.util.Main
import com.calreza.homesig.util.OverviewDialog
import com.calreza.homesig.util.TopSnack
import kotlinx.coroutines.launch

/**
 * The client screen: the command list, the banner and the dialogs of the menu.
 */
class UIExtension(private val bag: ClientBag) : Extension(bag) {
    private val activity = bag.fragment.activity!!
    private lateinit var adapter: NotificationsAdapter

    override fun onViewCreated() {
        val view = bag.fragment.view!!
        bag.snack = TopSnack(view)

        // A media item's data is "fileId;TYPE;fileName"; tapping it opens the file in Drive.
        adapter = NotificationsAdapter(activity) { command ->
            val fileId = command.data.split(";")[0]
            // Only the part before the first ";" is used, so data "abc;IMAGE;x.jpg" opens file
            // abc, and data without ";" is used whole.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://drive.google.com/file/d/$fileId/view")))
        }
        view.findViewById<RecyclerView>(R.id.notifications_list).also {
            it.adapter = adapter
            it.layoutManager = LinearLayoutManager(activity)
        }

        // Billing is created before ads because AdsHandler takes it; the banner hides once a
        // purchase is verified.
        bag.billingHandler = BillingHandler(activity)
        bag.adsHandler = AdsHandler(activity, view.findViewById(R.id.ad_view), bag.billingHandler)
        bag.adsHandler.init()
        // Both products are queried off the view setup, so onViewCreated does not wait for the
        // store.
        Main.scope.launch { bag.billingHandler.init(listOf("live_camera_sub", "remove_ads")) }

        // The flag is cleared right after showing, so later view creations skip the overview
        // dialog.
        if (bag.savedPref.firstTime) {
            OverviewDialog(activity).show()
            bag.savedPref.firstTime = false
        }
    }

    override fun hub(cmd: String, data: Any?) {
        // hub relies on onViewCreated having set adapter before any command or sign-out is
        // delivered.
        when (cmd) {
            "command" -> adapter.addCommand(data as Command)
            "signedOut" -> adapter.clearCommands()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.about -> AboutDialog(activity).show()
            R.id.overview -> OverviewDialog(activity).show()
            R.id.purchases -> activity.startActivity(Intent(activity, PurchaseActivity::class.java))
            else -> return false
        }
        return true
    }

    override fun onDestroy() {
        bag.adsHandler.destroy()
    }
}
