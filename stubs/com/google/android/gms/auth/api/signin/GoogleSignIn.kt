// Stand-in for Google Sign-In (a sign-in service). The sign-in intent is answered by whoever
// plays the account picker: a result intent carrying the account's email as
// AccountManager.KEY_ACCOUNT_NAME signs that account in; the stand-in's ID token is the email.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    /**
     * The options are ignored, so requested scopes and ID-token settings change nothing here.
     */
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        return Tasks.forResult(GoogleSignInAccount(email))
    }
}

class GoogleSignInClient internal constructor() {
    /**
     * A bare action intent; the real client's intent names Google's own sign-in activity.
     */
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")

    /**
     * Always succeeds at once.
     */
    fun signOut(): Task<Void> = Tasks.forResult(null)
}

class GoogleSignInAccount internal constructor(val email: String) {
    val idToken: String get() = email
    val account: Account get() = Account(email, "com.google")
}

class GoogleSignInOptions private constructor() {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun requestScopes(scope: Scope, vararg scopes: Scope) = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
