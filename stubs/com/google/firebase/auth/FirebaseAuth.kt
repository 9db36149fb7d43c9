// Stand-in for Firebase Auth (a sign-in service): a Google ID token signs in a user whose uid is
// derived from the token, which the Google Sign-In stand-in makes from the account's email.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken
        if (token.isNullOrEmpty()) return Tasks.forException(FirebaseAuthException("no ID token"))
        val user = FirebaseUser(UUID.nameUUIDFromBytes(token.toByteArray()).toString().replace("-", ""))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

object GoogleAuthProvider {
    /**
     * Accepts both tokens null and drops the access token, where Firebase throws when both are
     * null.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken)
}

class AuthCredential internal constructor(internal val idToken: String?)

class AuthResult internal constructor(val user: FirebaseUser)

data class FirebaseUser(val uid: String)

class FirebaseAuthException(message: String) : Exception(message)
