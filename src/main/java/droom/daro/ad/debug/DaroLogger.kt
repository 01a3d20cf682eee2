/*
 * Routes SDK log lines to Logcat under two tags: debug lines only while debug mode is set, errors
 * always. HTTP lines are also forwarded to one optional listener, which each set replaces.
 */
package droom.daro.ad.debug

import android.util.Log

/** The SDK's log: debug lines only in debug (test) mode, errors always, HTTP lines also to the listener. */
internal object DaroLogger {
    private const val TAG = "DaroSdk"
    private const val HTTP_TAG = "DaroHttp"

    /**
     * Volatile so that a mode or listener set on one thread is seen by logging calls on other
     * threads.
     */
    @Volatile private var debugMode = false
    @Volatile private var httpTrafficListener: DaroLogListener? = null

    fun setDebugMode(enabled: Boolean) {
        debugMode = enabled
    }

    fun isDebugMode(): Boolean = debugMode

    fun debug(source: String, message: String) {
        if (debugMode) Log.d(TAG, "[$source] $message")
    }

    fun error(source: String, message: String) {
        Log.e(TAG, "[$source] $message")
    }

    fun setHttpTrafficListener(listener: DaroLogListener?) {
        httpTrafficListener = listener
    }

    fun httpDebug(message: String) {
        Log.d(HTTP_TAG, message)
        httpTrafficListener?.onLog(message)
    }

    fun httpError(message: String) {
        Log.e(HTTP_TAG, message)
        httpTrafficListener?.onLog(message)
    }
}
