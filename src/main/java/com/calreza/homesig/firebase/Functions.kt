/*
 * Turns three Firebase callable functions into suspend calls. Each bridges the Task completion
 * listener into a coroutine with suspendCoroutine, then converts the returned data into a Gson
 * JsonObject. Failures inside the listener become values instead of exceptions: getServerTime
 * resumes with null, and both verify calls resume with an object holding only status 500. The
 * shared parser and gson fields serve all three methods.
 */
package com.calreza.homesig.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber
import java.util.Date

class Functions {
    private val functions = FirebaseFunctions.getInstance()

    internal val parser = JsonParser()
    internal val gson = Gson()

    suspend fun getServerTime(): Date? = suspendCoroutine {cont ->
        functions.getHttpsCallable("getServerTime")
            .call()
            .addOnCompleteListener(OnCompleteListener { task ->
                try {
                    // Reading task.result throws when the call failed, which sends the failure
                    // into the catch block below.
                    val result = task.result
                    // Round-trips the untyped callable data through Gson so its fields can be read
                    // as JsonElements; a payload that is not an object throws here.
                    val json = parser.parse(gson.toJson(result?.data)).asJsonObject

                    // A missing "timestamp" key throws here, so the method resumes with null; the
                    // value is passed to Date as epoch milliseconds.
                    val timestamp = json["timestamp"].asLong

                    cont.resume(Date(timestamp))
                }catch (e: Exception) {
                    e.printStackTrace()
                    cont.resume(null)
                }
            })
    }

    suspend fun verifySubscription(sku: String, purchaseToken: String, packageName: String): JsonObject = suspendCoroutine {cont ->
        val body = mapOf("sku_id" to sku,
                "purchase_token" to purchaseToken,
            "package_name" to packageName)
        functions.getHttpsCallable("verifySubscription")
            .call(body)
            .addOnCompleteListener(OnCompleteListener { task ->
                try {
                    val result = task.result
                    val subJson = parser.parse(gson.toJson(result?.data)).asJsonObject

                    Timber.d("subJson:$subJson")

                    cont.resume(subJson)
                }catch (e: Exception) {
                    e.printStackTrace()

                    // This fallback lets callers that check status treat a failed call like any
                    // response other than 200.
                    val json = JsonObject().also {
                        it.addProperty("status", 500)
                    }
                    cont.resume(json)
                }

            })
    }

    /**
     * Works the same way as verifySubscription, but calls the "verifyProduct" function.
     */
    suspend fun verifyProduct(sku: String, purchaseToken: String, packageName: String): JsonObject = suspendCoroutine {cont ->
        val body = mapOf("sku_id" to sku,
                "purchase_token" to purchaseToken,
                "package_name" to packageName)
        functions.getHttpsCallable("verifyProduct")
            .call(body)
            .addOnCompleteListener(OnCompleteListener { task ->
                try {
                    val result = task.result
                    val subJson = parser.parse(gson.toJson(result?.data)).asJsonObject

                    Timber.d("subJson:$subJson")

                    cont.resume(subJson)
                }catch (e: Exception) {
                    e.printStackTrace()

                    val json = JsonObject().also {
                        it.addProperty("status", 500)
                    }
                    cont.resume(json)
                }

            })
    }
}
