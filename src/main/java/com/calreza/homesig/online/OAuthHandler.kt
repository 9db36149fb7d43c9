/*
 * Runs a Google sign-in that asks for the Drive file scope, then trades the account's ID token for
 * a Firebase login. signIn starts the sign-in activity and suspends until onChanged fires. The
 * host must forward activity results to onActivityResult, which passes the intent to
 * handleSignInResult. That builds the Drive credential and calls signInFirebase, whose completion
 * calls setSigned. signOut signs out of Google, then Firebase, and also waits for setSigned, while
 * isSigning keeps attempts from overlapping.
 */
package com.calreza.homesig.online

import android.app.Activity
import android.content.Intent
import com.calreza.homesig.R
import com.calreza.homesig.util.ActivityHook
import com.calreza.homesig.util.Events
import com.calreza.homesig.util.Main
import com.crashlytics.android.answers.LoginEvent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.services.drive.DriveScopes
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class OAuthHandler(internal val activity: Activity) : ActivityHook {
    lateinit var googleAccount: GoogleSignInAccount
    private var signed = false
    internal var isSigning = false
    /**
     * The request code that onActivityResult matches; startActivityForResult in signIn must use
     * this same value.
     */
    internal val REQUEST_CODE_SIGN_IN = 23
    internal val signInOptions: GoogleSignInOptions

    lateinit var credential: GoogleAccountCredential

    var firebaseAuth = FirebaseAuth.getInstance()

    fun isSigned() = signed

    /**
     * Every state change goes through here, so a signIn or signOut coroutine waiting in onChanged
     * gets resumed.
     */
    internal fun setSigned(value: Boolean) {
        signed = value
        onChanged(signed)
    }

    internal var onChanged: (Boolean) -> Unit = {}
    /**
     * If already signed in, or an attempt is running, this returns the current state at once. A
     * second call during a pending attempt (isSigning true, signed false) gets false right away.
     */
    fun signIn(): Deferred<Boolean> = Main.scope.async {
        when {
            isSigned() || isSigning -> {
                if (isSigning)
                    Timber.w("Trying to sign in")
                isSigned()
            }
            else -> {
                suspendCoroutine<Boolean> { c ->
                    // Resumed once by the next sign-in state change, then detached
                    onChanged = {
                        c.resume(it)
                        onChanged = {}
                    }
                    val signInIntent = GoogleSignIn.getClient(activity, signInOptions)?.signInIntent
                    activity.startActivityForResult(
                        signInIntent,
                        REQUEST_CODE_SIGN_IN
                    )
                    // Set only after the intent is launched; handleSignInResult drops any result
                    // that arrives while this is false.
                    isSigning = true
                }
            }
        }
    }

    /**
     * The Deferred is true when the user ends up signed out. resume(!it) turns setSigned(false)
     * into true, and a failed Google sign-out calls setSigned(true), which gives false.
     */
    fun signOut(): Deferred<Boolean> = Main.scope.async {
        if (!isSigned() || isSigning) {
            Timber.w("Not signed")
            !isSigned()
        } else {
            suspendCoroutine<Boolean> { c ->
                // Resumed once by the next sign-in state change, then detached
                onChanged = {
                    c.resume(!it)
                    onChanged = {}
                }
                GoogleSignIn.getClient(activity, signInOptions)?.signOut()?.addOnSuccessListener {
                    // Firebase is signed out only after the Google sign-out succeeds.
                    firebaseAuth.signOut()
                    setSigned(false)
                }?.addOnFailureListener {
                    Timber.w(it)
                    setSigned(true)
                }
            }
        }
    }

    private fun handleSignInResult(result: Intent) {
        // Results that come in with no attempt running are ignored, so onChanged is not fired
        // without a request.
        if (!isSigning)
            return
        GoogleSignIn.getSignedInAccountFromIntent(result)
            .addOnSuccessListener { googleSignInAccount ->
                Timber.d("Signed in as ${googleSignInAccount.email}")
                googleAccount = googleSignInAccount
                // The Drive credential is set before the Firebase login finishes, so it exists
                // even if that login later fails.
                credential = GoogleAccountCredential.usingOAuth2(
                    activity, setOf(DriveScopes.DRIVE_FILE)
                )
                credential.selectedAccount = googleSignInAccount.account
                signInFirebase(googleSignInAccount)
            }
            .addOnFailureListener { exception ->
                Timber.w("Unable to sign in. $exception")
                setSigned(false)
                isSigning = false
            }
    }

    private fun signInFirebase(acct: GoogleSignInAccount) {
        // Only the ID token is passed. acct.idToken is present because init requests it with the
        // web client id.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)

        firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener { task ->
                Events.logLogin(
                    LoginEvent()
                        .putMethod("Google Account")
                        .putSuccess(task.isSuccessful)
                )
                if (task.isSuccessful) {
                    Timber.d("isSuccessful ${firebaseAuth.currentUser}")
                    setSigned(true)
                } else {
                    setSigned(false)
                    Timber.d("failed ${task.exception}")
                }
                // Cleared after setSigned, so the onChanged callback still sees isSigning as true.
                isSigning = false
            }
    }

    override val onActivityResult: (Int, Int, Intent?) -> Unit = { requestCode, resultCode, data ->
        when (requestCode) {
            // A cancelled or empty result ends the attempt as signed out; other request codes fall
            // through the when and are ignored.
            REQUEST_CODE_SIGN_IN -> if (resultCode == Activity.RESULT_OK && data != null) {
                handleSignInResult(data)
            } else {
                Timber.d("failed")
                setSigned(false)
                isSigning = false
            }
        }
    }

    init {
        signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.default_web_client_id))
            .requestEmail()
            .requestScopes(Scope(DriveScopes.DRIVE_FILE))
            .build()
    }
}
