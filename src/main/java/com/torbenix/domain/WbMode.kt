/*
 * Two modes, AUTO and LOCK, the type of ManualExposure's wbMode field.
 */
package com.torbenix.domain

enum class WbMode { AUTO, LOCK }
