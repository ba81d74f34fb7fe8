package com.torbenix.settings

/**
 * Output grid size of event clips.
 */
enum class EventResolution(val width: Int, val height: Int, val premium: Boolean) {
    VGA(640, 480, false),
    HD(1280, 720, false),
    FHD(1920, 1080, false),
    QHD(2560, 1440, true),
    UHD(3840, 2160, true),
    ;

    val area: Long get() = width.toLong() * height

    /**
     * Bounds an event tail so that the whole clip (pre + post + tail)
     * fits [budgetBytes] at 1.5 bytes per pixel, with the pre/post
     * padding always kept. Pad lengths are never touched.
     */
    fun clampTail(extra: Int, pre: Int, post: Int, budgetBytes: Long = 400_000_000L): Int {
        if (extra <= 0) return 0
        val bytesPerSecond = width.toLong() * height * 3 / 2 // 1.5 bytes/px
        // Pads win over the budget: if it holds fewer than pre + post seconds, the clip may exceed
        // it. FHD: 400,000,000 / 3,110,400 B/s = 128 s, so pre = post = 5 caps the tail at 118.
        val maxTotalSeconds = (budgetBytes / bytesPerSecond).toInt().coerceAtLeast(pre + post)
        return extra.coerceAtMost((maxTotalSeconds - pre - post).coerceAtLeast(0))
    }

    companion object {
        val DEFAULT = FHD

        /**
         * Null or an unknown name yields FHD.
         */
        fun fromKey(name: String?): EventResolution =
            runCatching { valueOf(name ?: DEFAULT.name) }.getOrDefault(DEFAULT)

        /**
         * Closest available grid to [targetArea] by raw pixel area; on a tie
         * the first match wins.
         */
        fun pickClosest(targetArea: Long, available: List<Pair<Int, Int>>): Pair<Int, Int>? =
            available.minByOrNull {
                // Widening to Long before multiplying keeps large grids from overflowing Int.
                kotlin.math.abs(it.first.toLong() * it.second - targetArea)
            }
    }
}
