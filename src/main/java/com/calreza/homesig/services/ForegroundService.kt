/*
 * Keeps a foreground notification alive and drives it from the commands posted to
 * firestoreHandler.command. Each start intent carries one of the action constants: the start
 * action creates the channel on API 26+ and promotes the service, the stop action detaches the
 * listener and stops the service, and the picture and video actions, sent back by the
 * notification's own buttons, run only while isCamEnabled and isConnected both hold. A bound
 * client gets the instance through LocalBinder and calls switchObserver to attach or detach
 * commListener. Each switch, and each command that CmdToMsg turns into a message, rebuilds the
 * notification under id FOREGROUND_SERVICE.
 */
package com.calreza.homesig.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Observer
import com.calreza.homesig.MainActivity
import com.calreza.homesig.R
import com.calreza.homesig.fragments.client.recordVideo
import com.calreza.homesig.fragments.client.takePicture
import com.calreza.homesig.localstorage.SavedState
import com.calreza.homesig.online.FirestoreHandler
import com.calreza.homesig.online.OAuthHandler
import com.calreza.homesig.util.CmdToMsg
import com.calreza.homesig.util.Command
import com.calreza.homesig.util.Events
import com.crashlytics.android.answers.CustomEvent

class ForegroundService : Service() {
    companion object {
        const val STARTFOREGROUND_ACTION = "com.calreza.homesig.action.startforeground"
        const val STOPFOREGROUND_ACTION = "com.calreza.homesig.action.stopforeground"
        const val MAIN_ACTION = "com.calreza.homesig.action.main"
        const val PICTURE_ACTION = "com.calreza.homesig.action.picture"
        const val VIDEO_ACTION = "com.calreza.homesig.action.video"
        /**
         * Shared by startForeground and updateNotification, so each update replaces the one
         * foreground notification instead of adding another.
         */
        const val FOREGROUND_SERVICE = 101
    }

    private val binder = LocalBinder()

    val firestoreHandler = FirestoreHandler()
    val savedState = SavedState()
    var lastCommand: Command = Command()
    /**
     * Gates the picture and video actions together with isConnected.
     */
    var isCamEnabled = false
    /**
     * True while commListener is attached; it also chooses which notification layout
     * createNotification builds.
     */
    private var isObserving = false
    /**
     * Cleared by a "disconnected" command and set back to true only when switchObserver starts
     * observing again.
     */
    private var isConnected = true
    lateinit var oAuthHandler: OAuthHandler

    /**
     * A "disconnected" command both clears isConnected and, through CmdToMsg, shows the
     * disconnected text; commands that map to msgId -1 leave the notification as it is.
     */
    private val commListener = Observer<Command> {
        if (it.cmd == "disconnected")
            isConnected = false

        CmdToMsg.convert(it).also { msg ->
            if (msg.msgId != -1)
                updateNotification(getString(msg.msgId))
        }
    }

    /**
     * A null intent or an unknown action is logged and then does nothing; START_STICKY asks the
     * system to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Events.logCustom(CustomEvent("service").putCustomAttribute("action", intent?.action))

        when (intent?.action) {
            STARTFOREGROUND_ACTION -> {
                // Channels exist only from API 26; below that the empty id goes to
                // NotificationCompat, which ignores channels there.
                val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    createNotificationChannel("my_service", "My Background Service")
                else ""
                val notification = createNotification(channelId = channelId)
                startForeground(FOREGROUND_SERVICE, notification)
            }
            STOPFOREGROUND_ACTION -> {
                // Without this, the forever-observer would keep firing and posting notifications
                // after the service has stopped.
                firestoreHandler.command.removeObserver(commListener)
                stopForeground(true)
                stopSelf()
            }
            PICTURE_ACTION -> if (isCamEnabled && isConnected) takePicture(firestoreHandler)
            VIDEO_ACTION -> if (isCamEnabled && isConnected) recordVideo(firestoreHandler)
        }

        return START_STICKY
    }

    /**
     * Observing gives a sound, a tap that opens MainActivity, and picture and video buttons routed
     * back to this service; otherwise only the "not listening" title is set.
     */
    private fun createNotification(channelId: String, text: String? = ""): Notification =
        with(NotificationCompat.Builder(this, channelId)) {
            setTicker("Current Activity")
            setContentText(text)
            setSmallIcon(R.drawable.app_icon)
            setOngoing(true)

            if (isObserving) {
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                setContentTitle(getString(R.string.listening))
                setContentIntent(createIntent(MAIN_ACTION))
                addAction(R.drawable.picture_off, getString(R.string.picture), createIntent(PICTURE_ACTION))
                addAction(R.drawable.picture_off, getString(R.string.video), createIntent(VIDEO_ACTION))
            } else {
                setContentTitle(getString(R.string.not_listening))
            }

            build()
        }

    /**
     * The null default means a refresh from switchObserver clears any earlier message text.
     */
    private fun updateNotification(text: String? = null) {
        val notification = createNotification("my_service", text)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(FOREGROUND_SERVICE, notification)
    }

    /**
     * Every PendingIntent uses request code 0, but their action strings differ, so the system
     * keeps them apart rather than reusing one. MAIN_ACTION needs NEW_TASK to start an activity
     * from a service; CLEAR_TASK replaces any existing task.
     */
    private fun createIntent(action: String): PendingIntent {
        val intent = Intent(
            this, when (action) {
                MAIN_ACTION -> MainActivity::class.java
                else -> ForegroundService::class.java
            }
        )
        intent.action = action

        if (action == MAIN_ACTION) {
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }

        return if (action == MAIN_ACTION)
            PendingIntent.getActivity(this, 0, intent, 0)
        else
            PendingIntent.getService(this, 0, intent, 0)
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        // Registering an existing channel id again keeps that channel's settings, so calling this
        // on each start is harmless.
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }

    /**
     * The early return and the removal before observeForever ensure commListener is never
     * registered twice; for example, a second switchObserver(true) returns at once. Observing
     * again resets isConnected so the camera actions work after an earlier disconnect.
     */
    fun switchObserver(observe: Boolean) {
        if (isObserving == observe)
            return
        firestoreHandler.command.removeObserver(commListener)

        if (observe) {
            isConnected = true
            firestoreHandler.command.observeForever(commListener)
        }

        isObserving = observe
        updateNotification()
    }

    /**
     * Returns the outer service itself, so it only serves clients bound within the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): ForegroundService {
            return this@ForegroundService
        }
    }
}
