/*
 * Contract for sending one tracking event with its ad context.
 */
package droom.daro.ad.core.tracking

interface DaroAdEventReporting {
    fun report(event: DaroAdEvent, context: DaroAdEventContext)
}
