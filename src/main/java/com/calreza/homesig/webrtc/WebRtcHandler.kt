/*
 * Wraps a WebRTC video call on Android around one SurfaceViewRenderer, where the side started as
 * server captures camera and microphone and sends them, while the other side only builds a peer
 * connection and renders whatever remote stream arrives. The calls run in order: init, then start,
 * then the session exchange through createOffer, setOfferAndCreateAnswer and setAnswer. Local ICE
 * candidates leave through onIceCandidate and remote ones come in through gotIceCandidate. Session
 * descriptions and candidates cross between peers as Gson JSON strings, so any text channel can
 * carry them. The isInited and isStarted flags reject early or repeated calls, and stop tears the
 * connection down.
 */
package com.calreza.homesig.webrtc

import android.app.Activity
import android.view.View
import com.calreza.homesig.util.Main
import com.calreza.homesig.util.ServerSettings
import com.google.gson.Gson
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import timber.log.Timber

class WebRtcHandler {
    /**
     * Set only by init; start does nothing while it is false.
     */
    internal var isInited = false
    /**
     * Set at the end of the start coroutine and cleared by stop; gotIceCandidate drops candidates
     * while it is false.
     */
    internal var isStarted = false
    /**
     * On the server side this shows the local camera preview, and on either side it shows remote
     * video once a stream arrives.
     */
    internal lateinit var videoView: SurfaceViewRenderer
    /**
     * Fixed by start; stop disposes the capturer and sources only when it is true, because only
     * that path creates them.
     */
    private var isServer = false
    private lateinit var peerConnectionFactory: PeerConnectionFactory

    private lateinit var localVideoTrack: VideoTrack
    private lateinit var localAudioTrack: AudioTrack
    private lateinit var videoSource: VideoSource
    private lateinit var audioSource: AudioSource
    private lateinit var videoCapturerAndroid: CameraVideoCapturer
    /**
     * This EGL context is shared by the renderer and by the codec factories, so it must exist
     * before initPeerConnectionFactory runs.
     */
    private lateinit var rootEglBase: EglBase
    internal val gson = Gson()
    private lateinit var peerConnection: PeerConnection
    /**
     * Receives each local ICE candidate as JSON; the caller forwards it to the remote peer, which
     * passes it to gotIceCandidate.
     */
    var onIceCandidate: (String) -> Unit = { }
    /**
     * Replaced by start on the server side and invoked from the capturer's first-frame event.
     */
    internal var onCameraIsOpened: () -> Unit = { }
    /**
     * A no-op until stop replaces it to resume its waiting coroutine.
     */
    private var onCameraIsClosed: () -> Unit = { }


    /**
     * A second call only logs, and the first renderer and factory stay in use.
     */
    fun init(activity: Activity, videoView: SurfaceViewRenderer) {
        if (isInited) {
            Timber.w("Already inited")
            return
        }
        // initViews must come first because it creates rootEglBase, which
        // initPeerConnectionFactory reads; the reverse order would throw on the uninitialized
        // lateinit property.
        initViews(videoView)
        initPeerConnectionFactory(activity)
        isInited = true
    }

    fun initViews(videoView: SurfaceViewRenderer) {
        this.videoView = videoView
        rootEglBase = EglBase.create()
        videoView.init(rootEglBase.eglBaseContext, null)
        videoView.setZOrderMediaOverlay(true)
    }

    /**
     * The guards run inside the coroutine, so isServer is overwritten even when the launched job
     * then returns early.
     */
    fun start(isServer: Boolean, camId: Int, serverSettings: ServerSettings): Job {
        this.isServer = isServer
        return Main.scope.launch {
            if (!isInited) {
                Timber.w("not inited")
                return@launch
            }
            if (isStarted) {
                Timber.w("Already started")
                return@launch
            }

            if (isServer) {
                // the peer connection is set up once the camera delivers its first frame
                suspendCoroutine<Unit> { coroutine ->
                    createAndStartCamera(camId)
                    // start resumes only after the peer connection exists and the local stream is
                    // added, so isStarted never becomes true on the server before
                    // addStreamToPeerConnection has run.
                    onCameraIsOpened = {
                        Main.scope.launch(Dispatchers.Main) {
                            // Posted to the Main dispatcher because View properties must be
                            // changed on the UI thread.
                            videoView.visibility = View.VISIBLE
                        }
                        createPeerConnection(serverSettings)
                        addStreamToPeerConnection()
                        coroutine.resume(Unit)
                    }
                }
            } else {
                // The receiving side adds no local tracks, so the connection is ready at once.
                createPeerConnection(serverSettings)
            }
            isStarted = true

        }
    }

    private fun initPeerConnectionFactory(activity: Activity) {
        // Global initialization must precede building the factory.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(activity)
                .setEnableVideoHwAcceleration(true)
                .createInitializationOptions()
        )
        val options = PeerConnectionFactory.Options()

        val encoderFactory =
            DefaultVideoEncoderFactory(rootEglBase.eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(rootEglBase.eglBaseContext)

        peerConnectionFactory = PeerConnectionFactory.builder()
            .setOptions(options)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()

    }

    internal fun createPeerConnection(serverSettings: ServerSettings) {
        // Only one TURN server, taken from the settings, is used; all other RTCConfiguration
        // fields keep their defaults.
        var iceServers = ArrayList<PeerConnection.IceServer>()
        iceServers.add(
            PeerConnection.IceServer.builder(serverSettings.turnUrl)
                .setUsername(serverSettings.username)
                .setPassword(serverSettings.password).createIceServer()
        )
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers)
        // Each call replaces the stored peerConnection.
        peerConnection = peerConnectionFactory.createPeerConnection(
            rtcConfig,
            object : CustomPeerObserver() {

                override fun onIceCandidate(candidate: IceCandidate?) {
                    // The nullable candidate is serialized as it stands and forwarded.
                    this@WebRtcHandler.onIceCandidate(gson.toJson(candidate))

                }

                override fun onAddStream(stream: MediaStream?) {

                    gotRemoteStream(stream!!)
                }
            }
        )!!

    }

    internal fun createAndStartCamera(camId: Int) {
        // Capturing goes to byte buffers rather than textures, and createCameraCapturer supports
        // only camId 0 and 1.
        videoCapturerAndroid = createCameraCapturer(Camera1Enumerator(false), camId)!!
        videoSource = peerConnectionFactory.createVideoSource(videoCapturerAndroid)

        localVideoTrack = peerConnectionFactory.createVideoTrack("100", videoSource)

        audioSource = peerConnectionFactory.createAudioSource(MediaConstraints())

        localAudioTrack = peerConnectionFactory.createAudioTrack("101", audioSource)

        // Capture is requested at 640x480 and 15 frames per second.
        videoCapturerAndroid.startCapture(640, 480, 15);

        localVideoTrack.addSink(videoView)
        // The local preview is mirrored.
        videoView.setMirror(true)


    }

    internal fun addStreamToPeerConnection() {
        // The audio and video tracks made in createAndStartCamera are bundled into one stream, so
        // that method must run first.
        val stream = peerConnectionFactory.createLocalMediaStream("102")
        stream.addTrack(localAudioTrack)
        stream.addTrack(localVideoTrack)
        peerConnection.addStream(stream)

    }
    fun gotIceCandidate(
        candidate: String,
    ) {
        if (isStarted)
            // Parses the JSON from a remote onIceCandidate back into an IceCandidate.
            peerConnection.addIceCandidate(gson.fromJson(candidate, IceCandidate::class.java))
        else Timber.w("not started")
    }

    private fun gotRemoteStream(stream: MediaStream) {
        Main.scope.launch(Dispatchers.Main) {
            videoView.visibility = View.VISIBLE
            try {
                // Only the first video track is rendered; a stream without video throws here, and
                // the exception is printed rather than rethrown.
                stream.videoTracks[0].addSink(videoView)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    fun createOffer(): Deferred<String> {
        val mediaConstraints = MediaConstraints()
        // These mandatory constraints ask the remote side to send both audio and video.
        mediaConstraints.mandatory.add(
            MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio",
                "true"
            )
        )
        mediaConstraints.mandatory.add(
            MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo",
                "true"
            )
        )
        return Main.scope.async {
            suspendCoroutine { coroutine ->
                peerConnection.createOffer(object : CustomSdpObserver() {
                    // The returned Deferred completes with the offer JSON, or with an empty string
                    // when creation fails. The result of setLocalDescription is not awaited.
                    override fun onCreateSuccess(description: SessionDescription) {
                        peerConnection.setLocalDescription(object : CustomSdpObserver() {}, description)
                        launch {
                            coroutine.resume(
                                gson.toJson(description)
                            )
                        }

                    }

                    override fun onCreateFailure(error: String?) {
                        Timber.w("$error")
                        launch { coroutine.resume("") }
                    }
                }, mediaConstraints)
            }
        }
    }

    fun setOfferAndCreateAnswer(description: String): Deferred<String> {
        // Applies the remote offer, then queues answer creation on the same connection without
        // waiting for the set to finish.
        peerConnection.setRemoteDescription(
            object : CustomSdpObserver() {},
            gson.fromJson(
                description,
                SessionDescription::class.java
            )
        )
        // The outer async just forwards the answer JSON, or an empty string on failure.
        return Main.scope.async {
            createAnswer().await()
        }
    }

    private fun createAnswer(): Deferred<String> {
        return Main.scope.async {
            suspendCoroutine { coroutine ->
                peerConnection.createAnswer(
                    object : CustomSdpObserver() {
                        // As with the offer, the Deferred completes with the answer JSON, or with an
                        // empty string when creation fails.
                        override fun onCreateSuccess(description: SessionDescription) {
                            peerConnection.setLocalDescription(
                                object : CustomSdpObserver() {},
                                description
                            )
                            launch {
                                coroutine.resume(
                                    gson.toJson(description)
                                )
                            }

                        }

                        override fun onCreateFailure(error: String?) {
                            Timber.w("$error")
                            launch { coroutine.resume("") }
                        }
                    },
                    MediaConstraints()
                )
            }
        }
    }
    fun setAnswer(description: String) {
        // Applies the remote answer to finish the exchange; a failure is only logged.
        peerConnection.setRemoteDescription(
            object : CustomSdpObserver() {
                override fun onSetFailure(error: String?) {
                    Timber.d("$error")
                }
            },
            gson.fromJson(
                description,
                SessionDescription::class.java
            )
        )
    }

    // camId 1 selects a front-facing camera, camId 0 a back-facing one
    private fun createCameraCapturer(
        enumerator: CameraEnumerator,
        camId: Int
    ): CameraVideoCapturer? {
        // The first device matching the requested facing wins; any camId other than 0 or 1 falls
        // through to null.
        val deviceNames = enumerator.deviceNames

        for (deviceName in deviceNames) {
            if (camId == 1 && enumerator.isFrontFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, object : CustomCameraEvents() {
                    // Routed through the field so stop can swap in its resume callback at call
                    // time.
                    override fun onCameraClosed() {
                        onCameraIsClosed()
                    }

                    override fun onFirstFrameAvailable() {
                        onCameraIsOpened()

                    }
                })
            }
            if (camId == 0 && enumerator.isBackFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, object : CustomCameraEvents() {
                    override fun onCameraClosed() {
                        onCameraIsClosed()

                    }

                    override fun onFirstFrameAvailable() {
                        onCameraIsOpened()

                    }
                })
            }
        }
        return null
    }


    /**
     * Returns the launched Job, which completes once teardown is done; when not started it only
     * logs.
     */
    fun stop() = Main.scope.launch {
        if (isStarted) {
            // on the server side this waits until the camera reports it is closed
            suspendCoroutine<Unit> { coroutine ->
                onCameraIsClosed = {
                    coroutine.resume(Unit)
                }
                // Hidden before the connection is closed so no further frames appear.
                videoView.visibility = View.GONE


                peerConnection.close()
                peerConnection.dispose()


                if (isServer) {
                    // Stopping capture is what later triggers the camera-closed event that resumes
                    // this coroutine.
                    videoCapturerAndroid.stopCapture()
                    videoCapturerAndroid.dispose()
                    videoSource.dispose()
                    audioSource.dispose()
                } else coroutine.resume(Unit)
                // Cleared before the camera-closed event arrives, so gotIceCandidate already
                // ignores candidates during teardown.
                isStarted = false
            }
        } else Timber.w("not started")
    }
}
