/*
 * Drives the client end of the live view through a WebRtcHandler attached to the video view.
 * Starting needs settings and a granted microphone, then checks the menu item, opens a new
 * session, starts the handler with the chosen camera and the server settings, and sends the
 * created offer. The "answer" command only signals that the live session holds the server's
 * answer, which is then read and applied. Stopping unchecks the item, sends "stopLive", stops the
 * handler and shows an interstitial ad.
 */
package com.calreza.homesig.fragments.client

import android.Manifest
import android.view.MenuItem
import com.calreza.homesig.MainActivity
import com.calreza.homesig.R
import com.calreza.homesig.fragments.Extension
import com.calreza.homesig.util.Command
import com.calreza.homesig.util.Main
import com.calreza.homesig.util.PermissionsHandler
import com.calreza.homesig.webrtc.WebRtcHandler
import kotlinx.coroutines.launch

/**
 * The live view: an offer goes to the server, whose answer comes back through the live session,
 * and ICE candidates go both ways as "ice" commands.
 */
class WebRtcExtension(private val bag: ClientBag) : Extension(bag) {
    private val activity = bag.fragment.activity as MainActivity
    private val webRtcHandler = WebRtcHandler()
    private val permissionsHandler = PermissionsHandler(activity, arrayOf(Manifest.permission.RECORD_AUDIO), 25)

    init {
        activity.permissionHooks.add(permissionsHandler)
    }

    override fun onViewCreated() {
        webRtcHandler.init(activity, bag.fragment.view!!.findViewById(R.id.video_view))
        // Local candidates are sent through bag.service, so they can only go out once the service
        // is bound.
        webRtcHandler.onIceCandidate = { bag.service.firestoreHandler.sendCommand(Command("ice", it)) }
    }

    override fun hub(cmd: String, data: Any?) {
        if (cmd != "command") return
        val command = data as Command
        when (command.cmd) {
            "answer" -> Main.scope.launch {
                // The command carries no answer itself; the answer is read from the live session,
                // and a missing session is ignored.
                bag.service.firestoreHandler.getLiveSession()?.let { webRtcHandler.setAnswer(it.answer) }
            }
            "ice" -> webRtcHandler.gotIceCandidate(command.data)
        }
    }

    private fun start(item: MenuItem) = Main.scope.launch {
        val firestoreHandler = bag.service.firestoreHandler
        // No settings means nobody is signed in, which the snack reports.
        val settings = firestoreHandler.settings.value
            ?: return@launch bag.snack.show(activity.getString(R.string.not_signed))
        if (!permissionsHandler.solvePermissions().await()) {
            bag.snack.show(activity.getString(R.string.permission_denied))
            return@launch
        }
        // Checked only after permission is granted, so a denial leaves the item unchecked and the
        // next tap tries to start again.
        item.isChecked = true
        firestoreHandler.newSession()
        // join waits for the handler to finish starting before the offer is created.
        webRtcHandler.start(false, settings.cameraId, firestoreHandler.serverSettings).join()
        // An empty offer is not sent, though the item stays checked.
        webRtcHandler.createOffer().await().takeIf { it.isNotEmpty() }
            ?.let { firestoreHandler.sendCommand(Command("offer", it)) }
    }

    private fun stop(item: MenuItem) {
        item.isChecked = false
        bag.service.firestoreHandler.sendCommand(Command("stopLive"))
        webRtcHandler.stop()
        // The interstitial is shown on every stop.
        bag.adsHandler.showInterstinal()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.live) return false
        // The checked state picks the action, which is why start sets it only on success and stop
        // clears it.
        if (item.isChecked) stop(item) else start(item)
        return true
    }

    override fun onDestroy() {
        activity.permissionHooks.remove(permissionsHandler)
    }
}
