package com.calreza.homesig.util

import java.util.Date

/**
 * One command between the app and the server; updatedAt is stamped when it is sent.
 */
data class Command(
    val cmd: String = "",
    val data: String = "",
    var updatedAt: Date? = null
)
