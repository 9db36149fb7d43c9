/*
 * Lets a component expose a callback that receives forwarded permission-request results.
 */
package com.calreza.homesig.util

typealias OnRequestPermissionsResult = (requestCode: Int, permissions: Array<out String>, grantResults: IntArray) -> Unit

interface PermissionHook {
    val onRequestPermissionsResult: OnRequestPermissionsResult
}
