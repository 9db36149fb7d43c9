/*
 * Hosts the main screen: on creation it starts crash reporting, logs a content-view event, plants
 * the debug log tree, inflates the layout, and keeps the screen portrait and awake. Activity
 * results and permission results are passed to every hook in the two public lists, in list order,
 * before the base class handles them. The menu reference exists only once the options menu has
 * been created.
 */
package com.calreza.homesig

import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.os.Bundle
import android.view.Menu
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.calreza.homesig.util.ActivityHook
import com.calreza.homesig.util.Events
import com.calreza.homesig.util.PermissionHook
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.ContentViewEvent
import io.fabric.sdk.android.Fabric
import timber.log.Timber
import java.util.ArrayList

class MainActivity : AppCompatActivity() {

    lateinit var menu: Menu
    /**
     * Every permission result reaches each hook whatever its request code, so filtering by code is
     * left to the hooks.
     */
    val permissionHooks = ArrayList<PermissionHook>()
    val activityHooks = ArrayList<ActivityHook>()

    //Set up basic layout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //START Crashlytics
        Fabric.with(this, Crashlytics())

        val contentViewEvent = ContentViewEvent()
                .putContentName("MainActivity")
                .putContentType("activity")
        Events.logContentView(contentViewEvent)
        // This guard keeps a recreated activity from planting a second tree, which would print
        // every log line twice.
        if (Timber.treeCount() == 0) Timber.plant(DebugTree())

        //START GUI set up
        setContentView(R.layout.main_layout)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        requestedOrientation = SCREEN_ORIENTATION_PORTRAIT

        //Keep screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // To Inflate the menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // This is stored for later use; menu is lateinit, so reading it before this call throws.
        this.menu = menu
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    //If an activity was launched from the parent(us)
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        Timber.d("onActivityResult")
        for (hook in activityHooks) {
            hook.onActivityResult(requestCode, resultCode, resultData)
        }

        super.onActivityResult(requestCode, resultCode, resultData)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        for (hook in permissionHooks) hook.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
