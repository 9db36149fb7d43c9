/*
 * Every test builds a Host to get a created ForegroundService, a MainActivity taken through setup,
 * and ways to act as the user and as the server. Construction registers the service's binder so
 * the activity's bindService reaches it, then hands any start request to the service. signIn must
 * run before serverSends or received are used, because it sets uid and starts listening to commIn.
 * The companion holds what all Hosts in a run share: the Firestore instance, the Drive server, and
 * counters that keep account names and timestamps unique.
 */
package com.calreza.homesig

import android.accounts.AccountManager
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.calreza.homesig.services.ForegroundService
import com.calreza.homesig.util.Command
import com.calreza.homesig.util.ServerSettings
import com.calreza.homesig.util.Settings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import standin.DriveServer
import java.util.Date

/**
 * Plays what surrounds the app in a test: the system (service start and binding), the user's
 * Google account and the server app, which shares the Firestore stand-in with the app.
 */
class Host {
    val service: ForegroundService = Robolectric.buildService(ForegroundService::class.java).create().get()
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    lateinit var uid: String
    lateinit var email: String
    /** Every command the app sent to the server since sign-in, in order. */
    val received = ArrayList<Command>()

    init {
        // Touching drive starts the lazy Drive server and sets its root URL property before the
        // activity is built.
        drive
        // Cleared so nothing from an earlier test carries over.
        firestore.unreadable.clear()
        val app = RuntimeEnvironment.getApplication()
        // Registered before the activity is built, so the binding made during setup receives this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ForegroundService::class.java), service.onBind(Intent()))
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        // The app's start request is handed to the service by hand, once, in place of the system
        // delivering it.
        shadowOf(app).nextStartedService?.let { service.onStartCommand(it, 0, 1) }
    }

    /** Answers the sign-in request with a new account, as the account picker would. */
    fun signIn(): Host {
        email = "user${++accounts}@example.com"
        firestore.collection("serverSettings").document("1").set(ServerSettings("turn:127.0.0.1:3478", "user", "secret"))
        // Each account gets its own Drive root folder, so that waiting for it waits for this sign-in.
        val folder = "HomeSig $email"
        // The app must already have started its sign-in request, which FirestoreExtension does
        // once the service is bound.
        val signInRequest = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(signInRequest, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email))
        idle()
        uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Written only once uid is known, because settings live under the user's uid.
        firestore.collection("settings").document(uid).set(Settings(driveRootFolderName = folder))
        // Each snapshot of the single commIn document appends one command, so received gets one
        // entry per write.
        firestore.collection("commIn").document(uid).addSnapshotListener { snapshot, _ ->
            snapshot?.toObject(Command::class.java)?.let { received += it }
        }
        // Polls for up to ten seconds; see waitFor.
        waitFor("the Drive root folder") { drive.files.values.any { it.metadata["name"].asString == folder } }
        return this
    }

    /** The server app writing a command for the app, stamped after the app's server time. */
    fun serverSends(cmd: String, data: String = "", updatedAt: Date = Date(System.currentTimeMillis() + 1000 + ++stamps)) {
        firestore.collection("commOut").document(uid).set(Command(cmd, data, updatedAt))
        idle()
    }

    /** The user picking an item of the options menu. */
    fun menu(itemId: Int) {
        // Goes through onMenuItemSelected as the framework would, so every menu handler of the
        // activity sees the item.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, activity.menu.findItem(itemId))
        idle()
    }

    /** The rows of the command list, top first. */
    fun listItems(): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.notifications_list)
        // A RecyclerView creates rows only when laid out, so it is measured and laid out at 480 by
        // 2000 first; rows beyond that height are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun listTexts() = listItems().map { it.findViewById<TextView>(R.id.text).text.toString() }

    fun receivedCmds() = received.map { it.cmd }

    companion object {
        /**
         * Never reset, so both counters keep growing across every test in a run.
         */
        private var accounts = 0
        private var stamps = 0
        val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()

        val drive: DriveServer by lazy {
            // The property is set once, when the server is first used, so the app's Drive calls go
            // to it.
            DriveServer().also { System.setProperty("homesig.drive.rootUrl", it.rootUrl) }
        }

        /** Sets the store's stand-ins: each product is owned, and verified with its answer (null: fails). */
        fun store(vararg owned: Pair<String, Map<String, Any>?>) {
            // Each call replaces what the previous test set, including a pending flowPurchase.
            BillingClient.products.clear()
            BillingClient.purchases.clear()
            BillingClient.flowPurchase = null
            // Both functions answer from owned: an sku that is missing or paired with null throws,
            // and with duplicate skus toMap keeps the last pair, though each pair still adds a
            // product and a purchase.
            listOf("verifyProduct", "verifySubscription").forEach { name ->
                FirebaseFunctions.getInstance().register(name) { body ->
                    owned.toMap()[(body as Map<*, *>)["sku_id"]] ?: throw IllegalStateException("not verified")
                }
            }
            owned.forEach { (sku, _) ->
                BillingClient.products += product(sku)
                BillingClient.purchases += purchase(sku)
            }
        }

        /**
         * remove_ads is the only in-app product; every other sku is typed as a subscription.
         */
        fun product(sku: String) = SkuDetails("""{"productId":"$sku","type":"${if (sku == "remove_ads") "inapp" else "subs"}",
            "title":"$sku title","description":"$sku description","price":"1.99","price_currency_code":"EUR"}""")

        fun purchase(sku: String) = Purchase("""{"productId":"$sku","orderId":"order-$sku","packageName":"com.calreza.homesig",
            "purchaseToken":"token-$sku","purchaseState":0,"acknowledged":true}""", "signature")

        /**
         * The defaults give a verified, unexpired, paid subscription; paymentState 0 is what the
         * app treats as pending.
         */
        fun subscription(expired: Boolean = false, paymentState: Int = 1) = mapOf("status" to 200, "type" to "subs",
            "expired" to expired, "data" to mapOf("paymentState" to paymentState, "expiryTimeMillis" to 1_900_000_000_000))

        fun product(purchaseState: Int = 0) = mapOf("status" to 200, "type" to "inapp", "data" to mapOf("purchaseState" to purchaseState))

        /**
         * Runs every task queued on the paused main looper.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** The text of the snack shown in the activity, or null. */
        fun snack(activity: Activity) = activity.window.decorView
            .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

        fun waitFor(what: String, condition: () -> Boolean) {
            // Ten seconds in all; each round idles the main looper and then gives other threads 5
            // ms to progress.
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                idle()
                if (condition()) return
                // Once time runs out, check throws IllegalStateException naming what was awaited.
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                Thread.sleep(5)
            }
        }
    }
}
