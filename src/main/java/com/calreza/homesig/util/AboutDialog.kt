/*
 * Shows an About dialog whose body is a WebView loading a bundled HTML asset. Its negative button
 * opens a second dialog with the privacy policy page, and its positive button opens the
 * open-source licences screen of the Play services oss-licenses library. Each call to show logs a
 * content-view event.
 */
package com.calreza.homesig.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.webkit.WebView
import com.calreza.homesig.R
import com.crashlytics.android.answers.ContentViewEvent
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity

class AboutDialog(private val activity: Activity) {

    fun show() {
        val builder = AlertDialog.Builder(activity)

        val view = WebView(activity)
        view.loadUrl("file:///android_asset/about.html")

        builder
            .setTitle(activity.getString(R.string.about))
            .setView(view)
            .setNegativeButton(activity.getString(R.string.privacy)) { _, _ ->
                showPrivacy()
            }
            .setPositiveButton(activity.getString(R.string.licensing)) { _, _ ->
                activity.startActivity(Intent(activity, OssLicensesMenuActivity::class.java))
            }
            .show()

        Events.logContentView(ContentViewEvent().putContentName("AboutDialog").putContentType("dialog"))
    }

    /**
     * Opened only from the About dialog's negative button; it has just a cancel button and logs no
     * event.
     */
    private fun showPrivacy() {
        val builder = AlertDialog.Builder(activity)

        val view = WebView(activity)
        view.loadUrl("file:///android_asset/privacy_policy.html")

        builder
            .setTitle(activity.getString(R.string.privacy_policy))
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
