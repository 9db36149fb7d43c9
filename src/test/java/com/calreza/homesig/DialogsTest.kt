/*
 * Opens each dialog by selecting its menu item on a Host and inspects the latest AlertDialog
 * Robolectric recorded. The about dialog is checked for its loaded asset page, for its negative
 * button leading to the privacy policy, for both assets having content, and for its positive
 * button starting the licences activity. The overview dialog is checked for its text and for the
 * Play Store link its positive button opens.
 */
package com.calreza.homesig

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The about and overview dialogs, opened from the menu. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    private fun Host.open(itemId: Int): AlertDialog {
        menu(itemId)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * The dialog's view is a WebView, so its page is the URL Robolectric last saw it load.
     */
    private fun AlertDialog.page() = shadowOf(shadowOf(this).view as WebView).lastLoadedUrl

    @Test
    fun aboutShowsItsPagesAndOpensTheLicences() {
        val host = Host()
        val about = host.open(R.id.about)
        assertEquals("file:///android_asset/about.html", about.page())
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling the main looper lets the click's work run before the newest dialog is read.
        Host.idle()
        assertEquals("file:///android_asset/privacy_policy.html", ShadowAlertDialog.getLatestAlertDialog().page())
        // read() returns -1 for an empty file, so a result above 0 shows that each asset has
        // content.
        listOf("about.html", "privacy_policy.html").forEach { assertTrue(host.activity.assets.open(it).read() > 0) }

        host.open(R.id.about).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(OssLicensesMenuActivity::class.java.name, shadowOf(host.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun overviewShowsHowTheAppsWorkTogetherAndLinksTheServerApp() {
        val host = Host()
        val overview = host.open(R.id.overview)
        assertEquals(host.activity.getString(R.string.overview_text), (shadowOf(overview).view as TextView).text.toString())
        overview.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        val link = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("com.android.vending", link.`package`)
        assertEquals("https://play.google.com/store/apps/details?id=com.calreza.homesig.server", link.dataString)
    }
}
