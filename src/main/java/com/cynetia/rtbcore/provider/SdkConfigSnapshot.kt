/*
 * Carries the app key and SDK name and version, plus an ext map that gets a newly constructed
 * OrderedJsonMap for each instance.
 */
package com.cynetia.rtbcore.provider

import com.cynetia.rtbcore.json.OrderedJsonMap

data class SdkConfigSnapshot(
    val appKey: String,
    val sdkName: String,
    val sdkVersion: String,
    val ext: OrderedJsonMap = OrderedJsonMap()
)
