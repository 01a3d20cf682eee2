package com.cynetia.rtbcore.view

/** Handle for a native ad. */
interface DaroNativeAdHandle : DaroAdHandle
