/*
 * Maps a Command's cmd and data to a pair of string and drawable resources for notifications,
 * where Message(-1, 0) means there is nothing to show.
 */
package com.calreza.homesig.util

import com.calreza.homesig.R

object CmdToMsg {
    fun convert(command: Command): Message {
        return when (command.cmd) {
            "disconnected" ->
                Message(R.string.disconned_from_server, R.drawable.dissconnected)
            "detection" -> when (command.data) {
                "AUDIO" -> Message(R.string.noise_detection, R.drawable.noise_detc)
                "MOTION" -> Message(R.string.motion_detection, R.drawable.motion_detc)
                else -> Message(-1, 0)
            }
            "connected" -> Message(R.string.conned_to_server, R.drawable.connected)
            "media" -> command.data.split(";").let {
                // The media data must split into exactly three fields, with the middle one naming
                // a SaveType: "a;PICTURE;b" gives the picture text, while "a;b" or "a;AUDIO;b"
                // gives -1.
                if (it.size != 3) Message(-1, 0) else
                    when (it[1]) {
                        SaveType.PICTURE.name -> Message(R.string.picture_captured, R.drawable.picture_capt)
                        SaveType.VIDEO.name -> Message(R.string.video_captured, R.drawable.video_capt)
                        else -> Message(-1, 0)
                    }
            }
            else -> Message(-1, 0)
        }
    }

    /**
     * Runs the full conversion just to test for a message.
     */
    fun canConvert(command: Command): Boolean = convert(command).msgId != -1

    data class Message(val msgId: Int, val iconId: Int)
}
