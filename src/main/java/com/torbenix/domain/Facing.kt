package com.torbenix.domain

/** Abstracted lens facing. */
enum class Facing { REAR, FRONT, EXTERNAL, UNKNOWN }
