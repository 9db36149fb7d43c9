// Stand-in for Firebase Functions: callables run in process, looked up by name. Only
// getServerTime is registered (it answers the current time); calling any other name fails
// unless a test registers it.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFunctions private constructor() {
    private val callables = HashMap<String, (Any?) -> Any?>()

    init {
        register("getServerTime") { mapOf("timestamp" to System.currentTimeMillis()) }
    }

    fun register(name: String, callable: (Any?) -> Any?) {
        callables[name] = callable
    }

    fun getHttpsCallable(name: String) = HttpsCallableReference(name, callables[name])

    companion object {
        private val instance = FirebaseFunctions()

        @JvmStatic
        fun getInstance() = instance
    }
}

class HttpsCallableReference internal constructor(private val name: String, private val callable: ((Any?) -> Any?)?) {
    fun call(data: Any? = null): Task<HttpsCallableResult> = try {
        callable ?: throw FirebaseFunctionsException("NOT_FOUND: no function $name")
        // Runs the callable at once on the calling thread and returns a finished Task, where the
        // real client completes the Task after an HTTPS request.
        Tasks.forResult(HttpsCallableResult(callable.invoke(data)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String) : Exception(message)
