package com.torbenix.domain

/** Manual camera settings. */
data class ManualExposure(
    val enabled: Boolean = false,
    val iso: Int? = null,
    val shutterNs: Long? = null,
    val focusDistance: Float? = null,
    val wbMode: WbMode = WbMode.AUTO,
)
