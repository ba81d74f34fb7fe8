/*
 * Enumerates four preview framing options as bare constants, with no fields or methods.
 */
package com.torbenix.settings

enum class PreviewFraming { ORIGINAL, FULL_SCREEN, RATIO_3_4, RATIO_9_16 }
