/*
 * Groups sound, motion, camera and saving options in one value whose defaults keep both detections
 * off; only onDetectionSaveType is a var and changes in place.
 */
package com.calreza.homesig.util

data class Settings (
    val soundThreshold: Float = 1000f,
    val soundDetectionEnabled: Boolean = false,
    val soundDetectionInterval: Long = 1000L,
    val cameraId: Int = 0,
    val motionDetectionEnabled: Boolean = false,
    val videoLength: Long = 5000L,
    val saveOnSoundDetection: Boolean = false,
    val saveOnMotionDetection: Boolean = false,
    var onDetectionSaveType: SaveType = SaveType.PICTURE,
    val driveRootFolderName: String = "HomeSig"
)
