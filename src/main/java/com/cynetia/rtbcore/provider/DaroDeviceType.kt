package com.cynetia.rtbcore.provider

/** Device kinds with their OpenRTB `devicetype` codes. */
enum class DaroDeviceType(val ortbValue: Int) {
    /**
     * daroDeviceType only ever produces these two values.
     */
    PHONE(4),
    TABLET(5),
}
