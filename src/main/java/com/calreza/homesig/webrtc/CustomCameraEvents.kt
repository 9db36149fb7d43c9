/*
 * A subclass interested only in the first frame, for example, overrides onFirstFrameAvailable, and
 * the five other camera events stay silent.
 */
package com.calreza.homesig.webrtc

import org.webrtc.CameraVideoCapturer

/**
 * Gives every CameraEventsHandler callback an empty body, so subclasses override only the events
 * they handle.
 */
abstract class CustomCameraEvents : CameraVideoCapturer.CameraEventsHandler {
    override fun onCameraError(errorDescription: String) {}
    override fun onCameraDisconnected() {}
    override fun onCameraFreezed(errorDescription: String) {}
    override fun onCameraOpening(cameraName: String) {}
    override fun onFirstFrameAvailable() {}
    override fun onCameraClosed() {}
}
