package droom.daro.ad.debug

/**
 * [DaroHttpTrafficLogger]/[DaroLogger]의 로그 청취 콜백.
 */
fun interface DaroLogListener {
    /**
     * Called once per log message with the formatted text.
     */
    fun onLog(message: String)
}
