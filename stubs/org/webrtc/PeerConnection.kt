// Stand-in for WebRTC's PeerConnection: no media crosses the network. An SDP is a small text that
// lists the sender's tracks ("a=msid:<stream> <track> <kind>"); setting a remote description
// that lists a video track gives the observer onAddStream with that stream, and a remote answer
// without a local offer is refused, leaving no remote description to answer; each
// setLocalDescription yields one host ICE candidate; once a remote candidate is added after the
// remote description, the connection counts as connected and the remote video tracks go live.
package org.webrtc

import android.os.Handler
import android.os.Looper

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    interface Observer {
        fun onSignalingChange(signalingState: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(iceGatheringState: IceGatheringState?)
        fun onIceCandidate(iceCandidate: IceCandidate?)
        fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate?>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?)
    }

    class IceServer private constructor(val uri: String, val username: String, val password: String) {
        class Builder internal constructor(private val uri: String) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(uri, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String) = Builder(uri)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>)

    private val main = Handler(Looper.getMainLooper())
    private val localStreams = ArrayList<MediaStream>()
    private val remoteStreams = ArrayList<MediaStream>()
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private var state = IceConnectionState.NEW

    fun addStream(stream: MediaStream) = localStreams.add(stream)

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        val offer = SessionDescription(SessionDescription.Type.OFFER, sdp())
        // Callbacks are posted to the main looper, whereas the real library calls SdpObserver on
        // its signaling thread; the constraints are ignored here and in createAnswer.
        main.post { sdpObserver.onCreateSuccess(offer) }
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        val answer = SessionDescription(SessionDescription.Type.ANSWER, sdp())
        main.post {
            if (remoteDescription == null) sdpObserver.onCreateFailure("no remote description")
            else sdpObserver.onCreateSuccess(answer)
        }
    }

    fun setLocalDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        localDescription = description
        val candidate = IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${nextPort++} typ host")
        main.post {
            sdpObserver.onSetSuccess()
            if (state != IceConnectionState.CLOSED) observer.onIceCandidate(candidate)
        }
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, description: SessionDescription) {
        // Only an answer without a local offer is refused; the real library also rejects an offer
        // that arrives while a local offer is pending, and neither path calls onSignalingChange
        // here.
        if (description.type == SessionDescription.Type.ANSWER && localDescription?.type != SessionDescription.Type.OFFER) {
            main.post { sdpObserver.onSetFailure("no local offer") }
            return
        }
        remoteDescription = description
        var stream: MediaStream? = null
        description.description.lines().filter { it.startsWith("a=msid:") }.forEach { line ->
            val (streamId, trackId, kind) = line.removePrefix("a=msid:").split(" ")
            val remote = stream ?: MediaStream(streamId).also { stream = it; remoteStreams += it }
            if (kind == "video") remote.addTrack(VideoTrack(trackId, false)) else remote.addTrack(AudioTrack(trackId))
        }
        main.post {
            sdpObserver.onSetSuccess()
            stream?.takeIf { it.videoTracks.isNotEmpty() }?.let { observer.onAddStream(it) }
        }
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null || state == IceConnectionState.CLOSED) return false
        if (state == IceConnectionState.NEW) {
            state = IceConnectionState.CONNECTED
            remoteStreams.forEach { stream -> stream.videoTracks.forEach { it.goLive() } }
            main.post { observer.onIceConnectionChange(IceConnectionState.CONNECTED) }
        }
        return true
    }

    fun close() {
        state = IceConnectionState.CLOSED
    }

    /**
     * Unlike the real dispose, this does not call close first, so state is unchanged and
     * addIceCandidate can still return true afterwards.
     */
    fun dispose() {
        localStreams.clear()
        remoteStreams.clear()
    }

    private fun sdp() = "v=0\n" + localStreams.joinToString("") { stream ->
        stream.audioTracks.joinToString("") { "a=msid:${stream.id} ${it.id} audio\n" } +
                stream.videoTracks.joinToString("") { "a=msid:${stream.id} ${it.id} video\n" }
    }

    private companion object {
        var nextPort = 50000
    }
}
