/*
 * Owns the client's link to ForegroundService and the camera gate. onViewCreated starts the
 * service and binds to it. Once bound, the service is stored here and in the bag, billing
 * purchases are observed, and "service" is broadcast, which FirestoreExtension uses to sign in.
 * Each purchases update recomputes the gate into the service's saved state and isCamEnabled, while
 * "connected"/"disconnected" commands track the server link; the menu handler checks both before
 * sending. Destruction unbinds, and stops the service only when the activity itself is finishing.
 */
package com.calreza.homesig.fragments.client

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.view.MenuItem
import androidx.lifecycle.Observer
import com.android.billingclient.api.SkuDetails
import com.calreza.homesig.R
import com.calreza.homesig.billing.BillingHandler
import com.calreza.homesig.fragments.Extension
import com.calreza.homesig.online.FirestoreHandler
import com.calreza.homesig.services.ForegroundService
import com.calreza.homesig.util.Command

/**
 * Kept top-level so the menu handler can choose one by function reference; neither command carries
 * data.
 */
fun takePicture(firestoreHandler: FirestoreHandler) = firestoreHandler.sendCommand(Command("takePicture"))

fun recordVideo(firestoreHandler: FirestoreHandler) = firestoreHandler.sendCommand(Command("recordVideo"))

/**
 * Starts and binds the foreground service, hands it on, and gates the camera commands: they are
 * sent only while a verified live camera subscription is paid and the server is connected.
 */
class ServiceExtension(private val bag: ClientBag) : Extension(bag) {
    private val activity = bag.fragment.activity!!
    private var service: ForegroundService? = null
    // Starts true, so the server counts as connected until a "disconnected" command arrives.
    private var isConnected = true

    // Only a verified (status 200), unexpired live_camera_sub whose payment is not pending opens
    // the camera.
    private val purchasesListener = Observer<HashMap<SkuDetails, List<BillingHandler.VerifiedPurchase>>> { skuPurchases ->
        val service = service ?: return@Observer
        // For example, live_camera_sub with status 200, expired false and paymentState 1 opens the
        // gate; paymentState 0, expired true or any other sku leaves it closed, and an empty map
        // gives false.
        service.savedState.purchaseVerified = skuPurchases.any { (skuDetails, purchases) ->
            skuDetails.sku == "live_camera_sub" && purchases.any {
                it.verification["status"].asInt == 200 && !it.verification["expired"].asBoolean &&
                        it.verification["data"].asJsonObject["paymentState"].asInt != 0
            }
        }
        service.isCamEnabled = service.savedState.purchaseVerified
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val service = (binder as ForegroundService.LocalBinder).getService()
            this@ServiceExtension.service = service
            bag.service = service
            // Observed with the fragment as owner, so purchase updates stop once the fragment is
            // destroyed.
            bag.billingHandler.skuPurchases.observe(bag.fragment, purchasesListener)
            // Broadcast last, so receivers find bag.service already set.
            bag.broadcast("service", service)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            service = null
        }
    }

    private fun serviceIntent(action: String) =
        Intent(activity, ForegroundService::class.java).setAction(action)

    override fun onViewCreated() {
        // Started as well as bound, so the service keeps running after it is unbound; a
        // BIND_AUTO_CREATE binding alone would tie its life to this connection.
        activity.startService(serviceIntent(ForegroundService.STARTFOREGROUND_ACTION))
        activity.bindService(serviceIntent(ForegroundService.STARTFOREGROUND_ACTION), connection, Context.BIND_AUTO_CREATE)
    }

    override fun hub(cmd: String, data: Any?) {
        if (cmd == "command") when ((data as Command).cmd) {
            "connected" -> isConnected = true
            "disconnected" -> isConnected = false
        }
    }

    override fun onPause() {
        service?.switchObserver(true)
    }

    override fun onResume() {
        service?.switchObserver(false)
    }

    override fun onDestroy() {
        activity.unbindService(connection)
        // A configuration change destroys the fragment without finishing the activity, so the
        // service is stopped only when the activity really ends.
        if (activity.isFinishing)
            activity.startService(serviceIntent(ForegroundService.STOPFOREGROUND_ACTION))
    }

    /**
     * Picture and video are sent here; the live view is left to WebRtcExtension once the gate is
     * open, and stopping it (the item is checked while live) is never gated.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val action = when (item.itemId) {
            R.id.picture -> ::takePicture
            R.id.video -> ::recordVideo
            R.id.live -> if (item.isChecked) return false else null
            else -> return false
        }
        // Before binding there is nothing to check, so the item counts as handled and nothing is
        // sent.
        val service = service ?: return true
        // The subscription is checked before the server link, so with no subscription the snack
        // says camera_locked even while disconnected; the unchecked live item returns false only
        // after both checks pass.
        when {
            !service.isCamEnabled -> bag.snack.show(activity.getString(R.string.camera_locked))
            !isConnected -> bag.snack.show(activity.getString(R.string.not_connected))
            action == null -> return false
            else -> action(service.firestoreHandler)
        }
        return true
    }
}
