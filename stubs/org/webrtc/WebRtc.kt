// Stand-in for the rest of the WebRTC library used here (engine, camera device, renderer), so that
// both sides of a live view can run in one process. The camera reports its first frame after
// startCapture and closed after stopCapture; a track hands a frame to each sink while it is live
// (local tracks at once, remote ones once the connection is up); the renderer keeps the last frame.
package org.webrtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceView

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class MediaConstraints {
    @JvmField
    val mandatory = ArrayList<KeyValuePair>()

    class KeyValuePair(val key: String, val value: String)
}

class MediaStream(@JvmField val id: String) {
    @JvmField
    val audioTracks = ArrayList<AudioTrack>()
    @JvmField
    val videoTracks = ArrayList<VideoTrack>()

    fun addTrack(track: AudioTrack) = audioTracks.add(track)
    fun addTrack(track: VideoTrack) = videoTracks.add(track)
}

class AudioTrack(@JvmField val id: String)

class VideoTrack(@JvmField val id: String, private var live: Boolean) {
    private val sinks = ArrayList<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks += sink
        if (live) sink.onFrame(VideoFrame(id))
    }

    internal fun goLive() {
        live = true
        sinks.forEach { it.onFrame(VideoFrame(id)) }
    }
}

class VideoFrame(val trackId: String)

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class AudioSource {
    fun dispose() {}
}

class VideoSource {
    fun dispose() {}
}

class DataChannel
class RtpReceiver

class EglBase private constructor() {
    val eglBaseContext = Context()

    class Context internal constructor()

    companion object {
        @JvmStatic
        fun create() = EglBase()
    }
}

class DefaultVideoEncoderFactory(eglContext: EglBase.Context, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)
class DefaultVideoDecoderFactory(eglContext: EglBase.Context)

class PeerConnectionFactory private constructor() {
    /**
     * The configuration, including its ICE servers, is ignored; the real factory uses it to gather
     * candidates.
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    /**
     * The capturer is not attached to the source, and video tracks start live, so a sink gets a
     * frame even if capture never starts; a real track only carries frames the capturer delivers.
     */
    fun createVideoSource(capturer: CameraVideoCapturer) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id, true)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createLocalMediaStream(label: String) = MediaStream(label)

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setEnableVideoHwAcceleration(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder()
        }
    }

    class Options

    class Builder internal constructor() {
        fun setOptions(options: Options) = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    companion object {
        /**
         * Does nothing here, so the builder works without it; the real initialize loads the native
         * library, and the real builder throws IllegalStateException if it was not called first.
         */
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder() = Builder()
    }
}

interface CameraVideoCapturer {
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()

    interface CameraEventsHandler {
        fun onCameraError(errorDescription: String)
        fun onCameraDisconnected()
        fun onCameraFreezed(errorDescription: String)
        fun onCameraOpening(cameraName: String)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }
}

interface CameraEnumerator {
    val deviceNames: Array<String>
    fun isFrontFacing(deviceName: String): Boolean
    fun isBackFacing(deviceName: String): Boolean
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler): CameraVideoCapturer
}

/** One back and one front camera. */
class Camera1Enumerator(captureToTexture: Boolean) : CameraEnumerator {
    override val deviceNames = arrayOf("Camera 0, Facing back", "Camera 1, Facing front")

    override fun isFrontFacing(deviceName: String) = deviceName.endsWith("front")
    override fun isBackFacing(deviceName: String) = deviceName.endsWith("back")

    override fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler): CameraVideoCapturer =
        object : CameraVideoCapturer {
            private val main = Handler(Looper.getMainLooper())

            // Width, height and frame rate are ignored and no frames are produced, only the two
            // events.
            override fun startCapture(width: Int, height: Int, framerate: Int) {
                main.post {
                    eventsHandler.onCameraOpening(deviceName)
                    eventsHandler.onFirstFrameAvailable()
                }
            }

            override fun stopCapture() {
                main.post { eventsHandler.onCameraClosed() }
            }

            override fun dispose() {}
        }
}

class SurfaceViewRenderer(context: Context, attrs: AttributeSet?) : SurfaceView(context, attrs), VideoSink {
    /** The last frame shown, null until a live track is rendered. */
    var lastFrame: VideoFrame? = null
        private set

    fun init(sharedContext: EglBase.Context, rendererEvents: Any?) {}

    fun setMirror(mirror: Boolean) {}

    override fun onFrame(frame: VideoFrame) {
        lastFrame = frame
    }
}
