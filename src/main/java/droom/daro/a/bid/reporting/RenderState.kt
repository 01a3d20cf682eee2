package droom.daro.a.bid.reporting

/** Where a creative's render stands, for reporting its failure at most once. */
internal enum class RenderState {
    ACTIVE,
    /**
     * Once here, a later failure is not reported again.
     */
    FAILURE_REPORTED,
    RENDER_SUCCEEDED,
    DESTROYED,
}
