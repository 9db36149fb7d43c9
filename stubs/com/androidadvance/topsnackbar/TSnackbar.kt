// Stand-in for TopSnackbar: hands the message on to material's Snackbar.
package com.androidadvance.topsnackbar

import android.view.View
import com.google.android.material.snackbar.Snackbar

class TSnackbar private constructor(private val snackbar: Snackbar) {
    fun show() = snackbar.show()

    companion object {
        const val LENGTH_SHORT = Snackbar.LENGTH_SHORT

        // Shows at the bottom, where TopSnackbar shows at the top.
        @JvmStatic
        fun make(view: View, text: CharSequence, duration: Int) = TSnackbar(Snackbar.make(view, text, duration))
    }
}
