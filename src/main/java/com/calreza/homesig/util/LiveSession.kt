package com.calreza.homesig.util

/**
 * The live view's session document; the server writes its answer here.
 */
data class LiveSession(
    val answer: String = ""
)
