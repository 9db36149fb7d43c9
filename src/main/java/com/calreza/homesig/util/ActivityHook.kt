/*
 * Lets a component expose a callback that receives forwarded activity results.
 */
package com.calreza.homesig.util

import android.content.Intent

typealias OnActivityResult = (requestCode: Int, resultCode: Int, data: Intent?) -> Unit

interface ActivityHook {
    val onActivityResult: OnActivityResult
}
