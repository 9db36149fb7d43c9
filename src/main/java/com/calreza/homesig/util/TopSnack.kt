/*
 * Wraps TSnackbar to show a short-duration text message attached to the view it was given.
 */
package com.calreza.homesig.util

import android.view.View
import com.androidadvance.topsnackbar.TSnackbar

class TopSnack(private var view: View) {

    fun show(text: String) {
        val snack = TSnackbar.make(view, text, TSnackbar.LENGTH_SHORT )
        snack.show()
    }

}
