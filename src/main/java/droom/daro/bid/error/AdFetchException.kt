/*
 * Wraps a DaroAdError so it can be thrown, with the error's name as the message.
 */
package droom.daro.bid.error

import droom.daro.ad.core.model.DaroAdError

class AdFetchException(val error: DaroAdError) : RuntimeException(error.name)
