// Stand-in for Fabric: starting the kits only logs them through android.util.Log.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {
    /**
     * Returns Unit, whereas the real Fabric.with returns the Fabric instance.
     */
    @JvmStatic
    fun with(context: Context, vararg kits: Any) {
        Log.i("Fabric", "started ${kits.joinToString { it.javaClass.simpleName }} for ${context.packageName}")
    }
}
