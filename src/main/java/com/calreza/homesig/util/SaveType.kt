/*
 * Names the two media kinds a detection can save: picture or video.
 */
package com.calreza.homesig.util

enum class SaveType{
    PICTURE, VIDEO
}
