/*
 * Shows the stored settings in a bottom sheet and writes back any edits when the sheet is
 * dismissed. The constructor inflates the layout, fills the views from the handler's settings
 * LiveData and keeps them in sync through an observer. show() installs a dismiss listener that
 * detaches that observer and rebuilds a Settings from the views. Only if its string form differs
 * from the stored one does it log an event, save it and call the callback.
 */
package com.calreza.homesig.util

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.Spinner
import android.widget.TableRow
import android.widget.TextView
import android.widget.ToggleButton
import androidx.lifecycle.Observer
import com.calreza.homesig.R
import com.calreza.homesig.online.FirestoreHandler
import com.calreza.homesig.online.OAuthHandler
import com.crashlytics.android.answers.CustomEvent
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The layout is inflated with a null root because a dialog's content view has no parent to attach
 * to, which would otherwise raise this lint warning.
 */
@SuppressLint("InflateParams")
class SettingsDialog(
    private val activity: Activity,
    private val firestoreHandler: FirestoreHandler,
    private val oAuthHandler: OAuthHandler
) : BottomSheetDialog(activity) {
    /**
     * This view becomes the sheet's content in init; the findViewById calls below look up their
     * views through the dialog.
     */
    private var sheetView = activity.layoutInflater.inflate(R.layout.settings_layout, null)

    // these should be mapped from item index 0, 1 and 2
    private val videoLengthArray : ArrayList<Long> = arrayListOf(5000, 10000, 20000)
    /**
     * Both arrays are searched by equality in toView, so a stored value must match an entry
     * exactly to select an item.
     */
    private val soundSensivityArray : ArrayList<Float> = arrayListOf(1000f, 2000f, 3000f)
    /**
     * Refreshes the views whenever the stored settings change, including while the sheet is open,
     * until it is dismissed; a null value throws.
     */
    private var settingsListener = object : Observer<Settings> {
        override fun onChanged(settings: Settings?) {
            toView(settings!!)
        }
    }


    /**
     * The content view is set before toView runs, so its findViewById lookups resolve; the
     * observer registered here stays active until the dismiss listener in show removes it.
     */
    init {
        setContentView(sheetView)
        firestoreHandler.settings.observeForever(settingsListener)
        toView(firestoreHandler.settings.value!!)

    }

    /**
     * Selects each spinner item by position from the stored value; for example, a videoLength of
     * 10000 is at index 1 in videoLengthArray, so item 1 is selected, and fromView reads item 1
     * back as 10000.
     */
    private fun toView(settings: Settings) {
        findViewById<Spinner>(R.id.camid_spinner)!!.setSelection(settings.cameraId)
        findViewById<ToggleButton>(R.id.motiondetection_toggleButton)!!.isChecked = settings.motionDetectionEnabled
        findViewById<Spinner>(R.id.videolength_edit)!!.setSelection(videoLengthArray.indexOf(settings.videoLength))
        findViewById<ToggleButton>(R.id.sounddetection_toggleButton)!!.isChecked = settings.soundDetectionEnabled
        findViewById<Spinner>(R.id.soundthreshold_edit)!!.setSelection(soundSensivityArray.indexOf(settings.soundThreshold))
        findViewById<ToggleButton>(R.id.saveonmotiondet_toggleButton)!!.isChecked = settings.saveOnMotionDetection
        findViewById<ToggleButton>(R.id.saveonsounddet_toggleButton)!!.isChecked = settings.saveOnSoundDetection
        findViewById<Spinner>(R.id.capturetype_spinner)!!.setSelection(settings.onDetectionSaveType.ordinal)
        findViewById<TextView>(R.id.rootfolder_text)!!.text = settings.driveRootFolderName
        // The signed row is only ever made visible here, and only while the handler reports a
        // signed-in account.
        if(oAuthHandler.isSigned()) {
            findViewById<TableRow>(R.id.signed_row)!!.visibility = View.VISIBLE
            findViewById<TextView>(R.id.drive_acc_text)!!.text = oAuthHandler.googleAccount.email
        }
    }

    /**
     * Builds a new Settings from the current widget states, turning each spinner's item id into an
     * index into the matching array or into SaveType.values().
     */
    private fun fromView(): Settings {
        val cameraId = findViewById<Spinner>(R.id.camid_spinner)!!.selectedItemId.toInt()
        val motionEnabled: Boolean = findViewById<ToggleButton>(R.id.motiondetection_toggleButton)!!.isChecked
        val videoLenght = videoLengthArray[findViewById<Spinner>(R.id.videolength_edit)!!.selectedItemId.toInt()]
        val soundEnabled: Boolean = findViewById<ToggleButton>(R.id.sounddetection_toggleButton)!!.isChecked
        val soundThreshold = soundSensivityArray[findViewById<Spinner>(R.id.soundthreshold_edit)!!.selectedItemId.toInt()]
        val saveOnMotionDet: Boolean = findViewById<ToggleButton>(R.id.saveonmotiondet_toggleButton)!!.isChecked
        val saveOnSoundDet: Boolean = findViewById<ToggleButton>(R.id.saveonsounddet_toggleButton)!!.isChecked
        val saveType = SaveType.values()[findViewById<Spinner>(R.id.capturetype_spinner)!!.selectedItemId.toInt()]
        // The fields the sheet does not edit keep their stored values.
        val stored = firestoreHandler.settings.value!!
        // The first three arguments are positional: threshold, sound toggle, then the stored
        // detection interval.
        return Settings(soundThreshold,
            soundEnabled,
            stored.soundDetectionInterval,
            cameraId = cameraId,
            motionDetectionEnabled = motionEnabled,
            videoLength = videoLenght,
            saveOnSoundDetection = saveOnSoundDet,
            saveOnMotionDetection = saveOnMotionDet,
            onDetectionSaveType = saveType,
            driveRootFolderName = stored.driveRootFolderName
        )
    }


    /**
     * Each call replaces the dismiss listener, so the settings are read from the views and saved
     * once per dismissal.
     */
    fun show(onSaved: () -> Unit) {
        this.setOnDismissListener {
            firestoreHandler.settings.removeObserver(settingsListener)
            val oldSettings = firestoreHandler.settings.value
            val settings = fromView()
            // The string forms are compared, so a change in any field that Settings includes in
            // toString counts as an edit and triggers the save.
            if (oldSettings.toString() != settings.toString()) {
                Events.logCustom(CustomEvent("save settings")
                    .putCustomAttribute("cameraId", settings.cameraId)
                    .putCustomAttribute("motionDetectionEnabled", settings.motionDetectionEnabled.toString())
                    .putCustomAttribute("videoLength", settings.videoLength)
                    .putCustomAttribute("soundDetectionEnabled", settings.soundDetectionEnabled.toString())
                    .putCustomAttribute("soundThreshold", settings.soundThreshold)
                    .putCustomAttribute("saveOnMotionDetection", settings.saveOnMotionDetection.toString())
                    .putCustomAttribute("saveOnSoundDetection", settings.saveOnSoundDetection.toString())
                    .putCustomAttribute("onDetectionSaveType", settings.onDetectionSaveType.name)
                )
                firestoreHandler.saveSettings(settings)
                // The callback runs only after a changed Settings has been passed to saveSettings;
                // it is not called when nothing was edited.
                onSaved()
            }
        }


        // The listener is set before the sheet opens, so even an immediate dismissal goes through
        // it.
        super.show()
    }




}
