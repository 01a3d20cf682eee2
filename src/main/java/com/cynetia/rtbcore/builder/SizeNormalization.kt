package com.cynetia.rtbcore.builder

import com.cynetia.rtbcore.provider.ScreenInfoSnapshot
import com.cynetia.rtbcore.request.DaroAdSize
import com.cynetia.rtbcore.request.DaroSizeUnit
import kotlin.math.floor

/** Rounds half up: `floor(value + 0.5)`. */
fun roundHalfUp(value: Double): Int = floor(value + 0.5).toInt()

/** Pixel value of [size] on this device, using [screen]'s [ScreenInfoSnapshot.density] and [ScreenInfoSnapshot.pointScale]. */
fun normalizeSizeToPixels(size: DaroAdSize, screen: ScreenInfoSnapshot): Pair<Int, Int> =
    when (size.unit) {
        DaroSizeUnit.PIXEL -> {
            size.width to size.height
        }

        DaroSizeUnit.DENSITY_INDEPENDENT -> {
            // Rounds half up after scaling, e.g. 320 dp at density 2.625 gives 840 px and 50 dp
            // gives 131.25, rounded to 131.
            roundHalfUp(size.width * screen.density) to roundHalfUp(size.height * screen.density)
        }

        DaroSizeUnit.POINT -> {
            // Points scale by pointScale instead of density, e.g. 100 pt at scale 3.0 gives 300
            // px.
            roundHalfUp(size.width * screen.pointScale) to roundHalfUp(size.height * screen.pointScale)
        }
    }

/**
 * Density-independent value of [size], rounded to integers.
 *
 * A [DaroSizeUnit.PIXEL] size converts against [ScreenInfoSnapshot.density]; a non-finite or
 * non-positive density yields `(0, 0)` instead of a NaN, infinite or sign-inverted size.
 */
fun normalizeSizeToDips(size: DaroAdSize, screen: ScreenInfoSnapshot): Pair<Int, Int> =
    when (size.unit) {
        DaroSizeUnit.PIXEL -> {
            // Guards against dividing by zero, NaN or a negative density, which would give
            // infinite, NaN or sign-flipped sizes.
            if (!(screen.density.isFinite() && screen.density > 0.0)) {
                0 to 0
            } else {
                // For example, 840 px at density 2.625 gives 320 dp.
                roundHalfUp(size.width / screen.density) to roundHalfUp(size.height / screen.density)
            }
        }

        // Points pass through unscaled here, so they are treated as density-independent values.
        DaroSizeUnit.DENSITY_INDEPENDENT, DaroSizeUnit.POINT -> {
            size.width to size.height
        }
    }
