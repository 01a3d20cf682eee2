/*
 * Walks a Context's wrapper chain to the first Activity and returns it only if that Activity is
 * neither finishing nor destroyed; otherwise the result is null.
 */
package droom.daro.ad.interstitial

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

internal fun Context.fullscreenActivityOrNull(): Activity? {
    var currentContext: Context? = this
    while (currentContext is ContextWrapper) {
        if (currentContext is Activity) {
            return currentContext.takeIf { it.isUsableFullscreenActivity() }
        }
        val nextContext = currentContext.baseContext
        // A wrapper whose base is itself would loop forever, so the walk stops here.
        if (nextContext === currentContext) {
            return null
        }
        currentContext = nextContext
    }
    return null
}

internal fun Activity.isUsableFullscreenActivity(): Boolean =
    !isFinishing && !isDestroyed
