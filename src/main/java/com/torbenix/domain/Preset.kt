package com.torbenix.domain

/** Exposure/ISO strategy for the chosen subject. */
enum class Preset {
    NIGHT_SKY,

    CITY_SKYLINE,

    DISTANT_STORM,
}
