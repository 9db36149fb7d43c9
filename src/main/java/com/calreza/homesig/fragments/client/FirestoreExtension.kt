/*
 * Ties sign-in to the client's Firestore and Drive work. When the hub delivers "service", the
 * bound service gets this extension's OAuthHandler and sign-in starts. On success the service's
 * FirestoreHandler is initialised for the user's uid, its command stream is observed with the
 * bag's command listener, and Drive starts with the credential and settings. Sign-out undoes this
 * and broadcasts "signedOut", which UIExtension uses to clear its list. The OAuthHandler stays in
 * the activity's hooks from construction until onDestroy.
 */
package com.calreza.homesig.fragments.client

import android.view.MenuItem
import com.calreza.homesig.MainActivity
import com.calreza.homesig.R
import com.calreza.homesig.fragments.Extension
import com.calreza.homesig.online.GDriveHandler
import com.calreza.homesig.online.OAuthHandler
import com.calreza.homesig.services.ForegroundService
import com.calreza.homesig.util.Main
import com.calreza.homesig.util.SettingsDialog
import kotlinx.coroutines.launch

/**
 * Signs in once the service is bound, then starts Firestore and Drive for the signed-in user and
 * feeds each new command to the extensions.
 */
class FirestoreExtension(private val bag: ClientBag) : Extension(bag) {
    private val activity = bag.fragment.activity as MainActivity
    private val oAuthHandler = OAuthHandler(activity)
    private val gDriveHandler = GDriveHandler()

    init {
        activity.activityHooks.add(oAuthHandler)
    }

    // A view created again after sign-in gets the commands again.
    override fun onViewCreated() {
        if (oAuthHandler.isSigned())
            bag.service.firestoreHandler.command.observe(bag.fragment.viewLifecycleOwner, bag.commListener)
    }

    override fun hub(cmd: String, data: Any?) {
        if (cmd == "service") {
            (data as ForegroundService).oAuthHandler = oAuthHandler
            // signIn reads bag.service, so it can only start after the service is bound and
            // broadcast.
            signIn()
        }
    }

    private fun signIn() = Main.scope.launch {
        // A failed sign-in stops here, leaving Firestore and Drive untouched; the user only sees
        // the snack.
        if (!oAuthHandler.signIn().await()) {
            bag.snack.show(activity.getString(R.string.sign_in_failed))
            return@launch
        }
        val firestoreHandler = bag.service.firestoreHandler
        // init comes first because the timestamp, command stream and settings read below belong to
        // this user.
        firestoreHandler.init(oAuthHandler.firebaseAuth.currentUser!!.uid)
        // With no server timestamp yet, the saved value becomes 0.
        bag.service.savedState.serverTimestamp = firestoreHandler.timestamp?.time ?: 0
        firestoreHandler.command.observe(bag.fragment.viewLifecycleOwner, bag.commListener)
        gDriveHandler.init(oAuthHandler.credential, firestoreHandler.settings)
    }

    private fun signOut() = Main.scope.launch {
        // Waits for sign-out to finish before stopping the listeners and broadcasting, so
        // receivers of "signedOut" see the user already signed out.
        oAuthHandler.signOut().await()
        bag.service.firestoreHandler.stopListening()
        gDriveHandler.stop()
        bag.broadcast("signedOut", Unit)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // One menu item toggles: while signed in it signs out, otherwise it signs in.
            item.itemId == R.id.sign_in_out -> if (oAuthHandler.isSigned()) signOut() else signIn()
            // Every other item has returned false by this point, so the sign-in check below
            // applies only to the settings item.
            item.itemId != R.id.settings -> return false
            !oAuthHandler.isSigned() -> bag.snack.show(activity.getString(R.string.not_signed))
            else -> SettingsDialog(activity, bag.service.firestoreHandler, oAuthHandler).show {
                bag.snack.show(activity.getString(R.string.settings_saved))
            }
        }
        return true
    }

    override fun onDestroy() {
        activity.activityHooks.remove(oAuthHandler)
    }
}
