/*
 * Sets up Prebid rendering with the app context and a fixed name and version.
 */
package droom.daro.ad.prebid

import android.content.Context
import org.prebid.mobile.daro.DaroPrebidRendering

internal object DaroPrebidRenderingInitializer {
    fun ensureInitialized(context: Context) {
        // The application context avoids holding on to a caller's Activity.
        DaroPrebidRendering.initialize(
            context.applicationContext,
            "acmeads",
            "0.5.3",
        )
    }
}
