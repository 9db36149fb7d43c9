/*
 * Any of the four SdpObserver callbacks that a subclass leaves alone, failures included, is
 * ignored, so an unhandled onCreateFailure reports nothing.
 */
package com.calreza.homesig.webrtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Gives every SdpObserver callback an empty body, so subclasses override only the events they
 * handle.
 */
abstract class CustomSdpObserver : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
