package com.cynetia.rtbcore.view

/**
 * Marks an rtb-core declaration as SDK-internal. Using it requires an explicit opt-in, and code
 * that does not opt in fails to compile (level ERROR).
 */
@Retention(AnnotationRetention.BINARY)
@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.CONSTRUCTOR,
)
/**
 * Level ERROR makes any unopted use a compile failure rather than a warning, so internal seams
 * cannot leak silently.
 */
@RequiresOptIn(
    message = "This is an rtb-core SDK-internal seam (Daro loaders/adapters/platform bindings " +
        "only), NOT a publisher-facing API. The daro-api compile boundary must not re-export it. " +
        "Opt in only from Daro service-SDK-internal code.",
    level = RequiresOptIn.Level.ERROR,
)
/**
 * BINARY retention keeps the marker in compiled classes, so the opt-in check also applies to
 * callers in other modules.
 */
annotation class DaroSdkInternalApi
