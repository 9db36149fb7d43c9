/*
 * Each test signs in a Host with a chosen store state and checks what the app sends when the live
 * item is picked. The main test runs a second WebRtcHandler as the server end. It answers the
 * app's offer, writes the answer to liveSession, signals it with an "answer" command, then trades
 * candidates both ways until a frame shows. The other tests cover an offer that cannot be applied,
 * a candidate arriving before any start together with a closed gate, and a denied microphone.
 */
package com.calreza.homesig

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import com.calreza.homesig.util.LiveSession
import com.calreza.homesig.util.ServerSettings
import com.calreza.homesig.webrtc.WebRtcHandler
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer

/** The live view, with the test playing the server app's side of WebRtcHandler. */
@RunWith(RobolectricTestRunner::class)
class LiveViewTest {
    @Test
    fun liveViewShowsTheServersStreamAndStops() {
        // The paid subscription is owned before the Host is built, so the camera gate opens once
        // purchases are verified.
        Host.store("live_camera_sub" to Host.subscription())
        val host = Host().signIn()
        // Granted up front, so no permission request has to be answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val server = WebRtcHandler().apply { init(host.activity, SurfaceViewRenderer(host.activity, null)) }
        val serverCandidates = ArrayList<String>()
        server.onIceCandidate = { serverCandidates += it }
        server.start(true, 0, ServerSettings())

        host.menu(R.id.live)
        // The offer goes out asynchronously, so the test polls received for it.
        Host.waitFor("the offer") { "offer" in host.receivedCmds() }
        val answer = server.setOfferAndCreateAnswer(host.received.first { it.cmd == "offer" }.data)
        Host.waitFor("the answer") { answer.isCompleted }
        // The answer must be in liveSession before "answer" is sent, because the app reads it only
        // when that command arrives.
        Host.firestore.collection("liveSession").document(host.uid).set(LiveSession(answer.getCompleted()))
        host.serverSends("answer")
        // Each server candidate goes out as its own "ice" command.
        serverCandidates.forEach { host.serverSends("ice", it) }
        val clientCandidates = host.received.filter { it.cmd == "ice" }
        assertEquals(1, clientCandidates.size)
        clientCandidates.forEach { server.gotIceCandidate(it.data) }

        val view = host.activity.findViewById<SurfaceViewRenderer>(R.id.video_view)
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals("100", view.lastFrame?.trackId)

        host.menu(R.id.live)
        // Stopping sends stopLive and hides the view at once, without any polling.
        assertEquals("stopLive", host.receivedCmds().last())
        assertEquals(View.GONE, view.visibility)
    }

    @Test
    fun aRejectedOfferStillCompletesTheAnswer() {
        // No sign-in is needed; the Host only supplies an activity for init.
        val server = WebRtcHandler().apply { init(Host().activity, SurfaceViewRenderer(RuntimeEnvironment.getApplication(), null)) }
        server.start(true, 0, ServerSettings())
        Host.waitFor("the camera") { server.isStarted }
        // An ANSWER given where an offer is expected is rejected, yet the result still completes,
        // with an empty string.
        val answer = server.setOfferAndCreateAnswer(Gson().toJson(SessionDescription(SessionDescription.Type.ANSWER, "v=0\n")))
        Host.waitFor("the answer") { answer.isCompleted }
        assertEquals("", answer.getCompleted())
    }

    @Test
    fun candidateBeforeStartIsDroppedAndAClosedGateSendsNothing() {
        // With nothing owned, the camera gate stays closed.
        Host.store()
        val host = Host().signIn()
        // This candidate arrives while no live view is running; it must be dropped without
        // anything being sent back.
        host.serverSends("ice", """{"sdpMid":"0","sdpMLineIndex":0,"sdp":"candidate:1 1 udp 1 127.0.0.1 9 typ host"}""")
        host.menu(R.id.live)
        // An empty received list shows that neither an offer nor a camera command went out.
        assertEquals(listOf<String>(), host.receivedCmds())
        assertFalse(host.activity.menu.findItem(R.id.live).isChecked)
    }

    @Test
    fun deniedMicrophoneKeepsTheLiveViewOff() {
        Host.store("live_camera_sub" to Host.subscription())
        val host = Host().signIn()
        host.menu(R.id.live)
        val request = shadowOf(host.activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in request.requestedPermissions)
        // The denial is answered with the same request code and permissions the app asked with.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        Host.idle()
        assertEquals(listOf<String>(), host.receivedCmds())
        assertEquals(host.activity.getString(R.string.permission_denied), Host.snack(host.activity))
    }
}
