/*
 * Shows a quick-overview dialog inflated from a layout, with a do-nothing cancel button and a
 * button that logs a click event and opens the companion server app's store listing. A
 * content-view event is logged each time it is shown.
 */
package com.calreza.homesig.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import com.calreza.homesig.R
import com.crashlytics.android.answers.ContentViewEvent
import com.crashlytics.android.answers.CustomEvent

class OverviewDialog(private val activity: Activity) {
    fun show() {
        val builder = AlertDialog.Builder(activity)

        val view = activity.layoutInflater.inflate(R.layout.overview_layout, null)

        builder.setTitle(activity.getString(R.string.quick_overview)).setView(view)
            .setNeutralButton(android.R.string.cancel) { _, _ -> }
            .setPositiveButton("HomeSig Server") { _, _ ->
                Events.logCustom(CustomEvent("button").putCustomAttribute("name", "app link"))

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + "com.calreza.homesig.server")
                // Setting the package sends the link to the Play Store app rather than letting any
                // URL handler, such as a browser, open it.
                intent.setPackage("com.android.vending")
                activity.startActivity(intent)
            }
            .show()

        Events.logContentView(ContentViewEvent().putContentName("OverviewDialog").putContentType("dialog"))
    }
}
