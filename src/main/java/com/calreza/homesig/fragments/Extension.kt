/*
 * Base for fragment add-ons: subclasses must handle view creation and hub messages, while
 * lifecycle and menu hooks default to doing nothing.
 */
package com.calreza.homesig.fragments

import android.view.MenuItem

abstract class Extension(bag: Bag){
    abstract fun onViewCreated()
    abstract fun hub(cmd:String, data:Any?=null)
    open fun onPause(){}
    open fun onResume(){}
    open fun onDestroy(){}
    /**
     * Returning false lets the fragment offer the item to the next extension.
     */
    open fun onOptionsItemSelected(item: MenuItem): Boolean { return false}
}
