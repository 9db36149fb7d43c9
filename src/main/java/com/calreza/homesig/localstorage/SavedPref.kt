/*
 * Keeps a first-launch flag and named strings in SharedPreferences so they survive restarts.
 */
package com.calreza.homesig.localstorage

import android.content.SharedPreferences

//Shared Preference persists between application launches
class SavedPref(private val sharedPreferences: SharedPreferences) {
    var firstTime : Boolean
        get() = sharedPreferences.getBoolean("firstTime",true)
        set(value) {
            // commit() writes synchronously, so the flag is stored before the setter returns;
            // until then the getter reports true.
            sharedPreferences.edit().putBoolean("firstTime",value).commit()
        }

    fun putString(name: String, string: String) {
        sharedPreferences.edit().putString(name, string).apply()
    }

    /**
     * Returns defValue when no string is stored under name.
     */
    fun getString(name: String, defValue: String): String {
        return sharedPreferences.getString(name, defValue)!!
    }
}
