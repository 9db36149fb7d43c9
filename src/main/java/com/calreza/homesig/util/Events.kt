/*
 * Thin forwarders to the Answers singleton, so callers log custom, login, purchase and
 * content-view events through one object.
 */
package com.calreza.homesig.util

import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.LoginEvent
import com.crashlytics.android.answers.PurchaseEvent

object Events {
    fun logCustom(event: CustomEvent) {
        Answers.getInstance().logCustom(event)
    }

    fun logLogin(event: LoginEvent) {
        Answers.getInstance().logLogin(event)
    }

    fun logPurchase(event: PurchaseEvent) {
        Answers.getInstance().logPurchase(event)
    }

    fun logContentView(event: ContentViewEvent) {
        Answers.getInstance().logContentView(event)
    }
}
