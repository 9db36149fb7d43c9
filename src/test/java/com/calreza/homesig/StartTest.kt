/*
 * Starts the app through Host and checks the first screen: the nested navigation shows
 * ClientFragment, the menu has the live item, Fabric and Answers have logged, a Timber DebugTree
 * is planted and the quick overview dialog is up. A second start then shows no dialog.
 */
package com.calreza.homesig

import androidx.fragment.app.Fragment
import com.calreza.homesig.fragments.client.ClientFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

/** The app starts; this test is also the README's command that starts the app. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsClientFragmentMenuAndOverviewOnce() {
        val host = Host()
        val shown: Fragment = host.activity.supportFragmentManager.primaryNavigationFragment!!
            .childFragmentManager.primaryNavigationFragment!!
        assertTrue(shown is ClientFragment)
        assertNotNull(host.activity.menu.findItem(R.id.live))
        assertTrue(ShadowLog.getLogsForTag("Fabric").isNotEmpty())
        assertTrue(ShadowLog.getLogsForTag("Answers").any { it.msg.contains("MainActivity") })
        assertTrue(Timber.forest().any { it is DebugTree })
        assertEquals(host.activity.getString(R.string.quick_overview), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // reset forgets the latest dialog, so null afterwards means the second start showed none.
        ShadowAlertDialog.reset()
        Host()
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }
}
