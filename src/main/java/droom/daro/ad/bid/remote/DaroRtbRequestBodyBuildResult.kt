package droom.daro.ad.bid.remote

/** Outcome of building one bid request body: a success with the body, or a failure with its error. */
abstract class DaroRtbRequestBodyBuildResult
