// Stand-in for GoogleAuthUtil (a sign-in service) as GoogleAccountCredential calls it: the OAuth
// token for an account is a plain string naming the account and scope, which the Drive server
// stand-in accepts. The exception classes are the ones GoogleAccountCredential catches.
package com.google.android.gms.auth

import android.content.Context
import android.content.Intent

object GoogleAuthUtil {
    /**
     * Never throws or blocks, where the real call can throw the auth exceptions below.
     */
    @JvmStatic
    fun getToken(context: Context, accountName: String, scope: String) = "$scope:$accountName"

    @JvmStatic
    fun clearToken(context: Context, token: String) {}
}

open class GoogleAuthException(message: String) : Exception(message)

open class UserRecoverableAuthException(message: String, val intent: Intent?) : GoogleAuthException(message)

class GooglePlayServicesAvailabilityException(val connectionStatusCode: Int, message: String, intent: Intent?) :
    UserRecoverableAuthException(message, intent)
