/*
 * Asks the user for a fixed set of runtime permissions and exposes the outcome as a
 * Deferred<Boolean>. solvePermissions runs a coroutine on Main.scope that stores a one-shot
 * onChanged callback, then either requests the missing permissions or reports success at once. The
 * answer comes back through onRequestPermissionsResult, which checks the grant results, calls
 * setGranted to update isGranted and fire the callback, and clears isAsking.
 */
package com.calreza.homesig.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PermissionsHandler(
        private val activity: Activity,
        private val permissions: Array<String>,
        private val requestCode: Int
): PermissionHook {
    override val onRequestPermissionsResult = {  code: Int,
                                                 perms: Array<out String>,
                                                 grantResults: IntArray ->
        if (code == requestCode) {
            // An empty grantResults array is treated as a denial before any per-permission check
            // runs.
            setGranted(grantResults.isNotEmpty() && grantResults.checkGrantResults(perms, permissions))
            isAsking = false
        }
    }

    var isGranted: Boolean = false
        private set
    fun solvePermissions(): Deferred<Boolean> {
        return Main.scope.async {
            // A call made while a request is pending resolves to false at once without waiting for
            // the user's answer.
            if(isGranted || isAsking)
                return@async isGranted
            // The callback resumes the continuation once and then replaces itself with a no-op, so
            // a later setGranted cannot resume it again.
            suspendCoroutine<Boolean> { cont ->
                onChanged = { value: Boolean ->
                    cont.resume(value)
                    onChanged = {}
                }
                // When every permission is already held, no dialog is shown and setGranted(true)
                // resumes the coroutine straight away.
                if (permissions.any { perm -> ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED })
                    requestPermissions()
                else
                    setGranted(true)
            }
        }
    }

    private var isAsking : Boolean = false

    private var onChanged : (Boolean) -> Unit = {}

    private fun setGranted(value: Boolean) {
        isGranted = value
        onChanged(isGranted)
    }

    private fun requestPermissions() {
        isAsking = true
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    // Only the permissions this handler asked for have to be granted
    private fun IntArray.checkGrantResults (perms: Array<out String>, myPermissions: Array<String>): Boolean =
        perms.asSequence().withIndex().all { (i, p) ->
            !myPermissions.contains(p) ||
            this[i] == PackageManager.PERMISSION_GRANTED
        }
}
