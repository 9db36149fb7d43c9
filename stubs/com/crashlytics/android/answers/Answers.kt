// Stand-in for Crashlytics Answers: events are logged through android.util.Log.
package com.crashlytics.android.answers

import android.util.Log

class Answers private constructor() {
    fun logCustom(event: CustomEvent) = log(event)
    fun logLogin(event: LoginEvent) = log(event)
    fun logPurchase(event: PurchaseEvent) = log(event)
    fun logContentView(event: ContentViewEvent) = log(event)

    private fun log(event: AnswersEvent<*>) {
        Log.i("Answers", event.toString())
    }

    companion object {
        private val instance = Answers()

        @JvmStatic
        fun getInstance() = instance
    }
}

@Suppress("UNCHECKED_CAST")
abstract class AnswersEvent<T : AnswersEvent<T>>(private val name: String) {
    private val attributes = LinkedHashMap<String, Any?>()

    fun putCustomAttribute(key: String, value: String?): T = put(key, value)
    fun putCustomAttribute(key: String, value: Number): T = put(key, value)

    protected fun put(key: String, value: Any?): T {
        // Keeps any number of attributes, unlike Answers, which caps custom attributes per event.
        attributes[key] = value
        return this as T
    }

    override fun toString() = "$name$attributes"
}

class CustomEvent(name: String) : AnswersEvent<CustomEvent>(name)

class ContentViewEvent : AnswersEvent<ContentViewEvent>("contentView") {
    fun putContentName(name: String) = put("contentName", name)
    fun putContentType(type: String) = put("contentType", type)
}

class LoginEvent : AnswersEvent<LoginEvent>("login") {
    fun putMethod(method: String) = put("method", method)
    fun putSuccess(success: Boolean) = put("success", success)
}

class PurchaseEvent : AnswersEvent<PurchaseEvent>("purchase") {
    fun putItemId(id: String) = put("itemId", id)
    fun putItemType(type: String) = put("itemType", type)
    fun putSuccess(success: Boolean) = put("success", success)
}
