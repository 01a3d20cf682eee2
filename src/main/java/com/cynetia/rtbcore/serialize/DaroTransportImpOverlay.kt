package com.cynetia.rtbcore.serialize

// Daro-only transport overlay fields for an imp.
data class DaroTransportImpOverlay(val adUnitId: String)
