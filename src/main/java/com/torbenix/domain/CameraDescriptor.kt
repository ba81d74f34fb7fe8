package com.torbenix.domain

/**
 * One enumerated capture target. A logical multi-camera exposes multiple descriptors sharing the
 * same [logicalId] but distinct [physicalId]s. [key] is unique per target
 * ("LogicalId/PhysicalId" for physical streams, otherwise the logical id).
 */
data class CameraDescriptor(
    val logicalId: String,
    val physicalId: String?,     // null => the logical stream itself
    val label: String,
    val facing: Facing,
    val capabilities: CameraCapabilities,
) {
    /**
     * A physical stream with logical id "0" and physical id "2" gets key "0/2"; the logical stream
     * alone gets "0".
     */
    val key: String get() = if (physicalId != null) "$logicalId/$physicalId" else logicalId
    val isPhysicalSubCamera: Boolean get() = physicalId != null
}
