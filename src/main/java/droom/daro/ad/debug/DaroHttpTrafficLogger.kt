package droom.daro.ad.debug

/**
 * HTTP request/response 디버그용 바인딩.
 */
object DaroHttpTrafficLogger {

    /** 로그 청취 등록. */
    @JvmStatic
    fun setListener(listener: DaroLogListener?) {
        // Passing null stores a null listener in DaroLogger.
        DaroLogger.setHttpTrafficListener(listener)
    }

    /** http 요청·응답 디버그 로그 */
    internal fun debug(message: String) = DaroLogger.httpDebug(message)

    /** http 요청·응답 에러 로그 */
    internal fun error(message: String) = DaroLogger.httpError(message)
}
