/*
 * Gives every PeerConnection.Observer callback an empty body, so subclasses need to override only
 * the events they handle. Because the class is abstract, it is used only through subclasses.
 */
package com.calreza.homesig.webrtc

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

abstract class CustomPeerObserver : PeerConnection.Observer {
    override fun onIceCandidate(iceCandidate: IceCandidate?) {}
    override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {}
    override fun onIceConnectionReceivingChange(p0: Boolean) {}
    override fun onAddStream(p0: MediaStream?) {}
    override fun onIceCandidatesRemoved(iceCandidate: Array<IceCandidate?>?) {}
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {}
    override fun onRemoveStream(p0: MediaStream?) {}
    override fun onDataChannel(dc: DataChannel?) {}
    override fun onRenegotiationNeeded() {}
    /**
     * Gets the receiver of a newly added track together with the streams it belongs to; here it
     * does nothing.
     */
    override fun onAddTrack(p0: RtpReceiver?, p1: Array<out MediaStream>?) {}
    override fun onIceGatheringChange(iceGatheringState: PeerConnection.IceGatheringState?) {}
}
