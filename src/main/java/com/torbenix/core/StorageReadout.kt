/*
 * Holds free space in megabytes, an estimated count of events that still fit, and a low-space
 * flag.
 */
package com.torbenix.core

/**
 * StorageEstimate sets both counts to -1 and low to false when free space cannot be read.
 */
data class StorageReadout(val freeMb: Long, val estimatedEvents: Long, val low: Boolean)
