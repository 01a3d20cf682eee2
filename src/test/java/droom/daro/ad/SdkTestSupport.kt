package droom.daro.ad

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** DaroSdk is a process-wide object: drops the repository an earlier test's init left behind. */
internal fun forgetSdkRepository() {
    // Writes the private field by name, so renaming it breaks this only at runtime.
    DaroSdk::class.java.getDeclaredField("repository").apply { isAccessible = true }.set(DaroSdk, null)
}

/** Lets in-flight work land for [millis] of real time, so a duplicate would show up. */
internal fun settle(millis: Long = 300) {
    val deadline = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
