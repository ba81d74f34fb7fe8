/*
 * Enumerates three screen modes as bare constants, with no fields or methods.
 */
package com.torbenix.settings

enum class ScreenMode {
    SYSTEM,
    KEEP_ON,
    KEEP_ON_DIM,
}
