package com.torbenix.detect

/**
 * Selects how many flashes one arming covers, per each entry's doc.
 */
enum class ArmMode {
    /** Arm for a single flash. */
    ONCE,
    /** Arm for a fixed number of flashes. */
    COUNT,
    /** Keep re-arming after each flash. */
    CONTINUOUS,
}
