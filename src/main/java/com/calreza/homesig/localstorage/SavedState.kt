/*
 * Holds a server timestamp and a purchase flag in an in-memory Bundle.
 */
package com.calreza.homesig.localstorage

import android.os.Bundle

class SavedState
{
    var savedInstanceState : Bundle = Bundle()

    // Reads 0 until set.
    var serverTimestamp : Long
        get() = savedInstanceState.getLong("serverTimestamp")
        set(value) = savedInstanceState.putLong("serverTimestamp",value)

    // Reads false until set.
    var purchaseVerified : Boolean
        get() = savedInstanceState.getBoolean("purchaseVerified")
        set(value) = savedInstanceState.putBoolean("purchaseVerified",value)

}
