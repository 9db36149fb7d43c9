/*
 * Holds a TURN server URL with its username and password as one value.
 */
package com.calreza.homesig.util

data class ServerSettings (
    val turnUrl: String = "",
    val username: String = "",
    val password: String = ""
)
