package com.torbenix.processing

/**
 * Blend modes offered in the processing pass.
 *
 * Lightning stacks favor brightening modes (each frame's bolt is kept while the
 * sky stays dark):
 *  - [LIGHTEN]: per-channel max -- lets every frame's brightest pixel persist.
 *  - [SCREEN]: screen blend; brightens with softer highlight rolloff than additive.
 *  - [ADDITIVE]: int-add, saturating at 255 -- compounds glow where bolts brightened.
 *  - [AVERAGE]: arithmetic mean -- preserves overall exposure, useful for reference.
 *  - [OVERLAY]: moves the result toward each source frame by its weight.
 */
enum class BlendMode {
    LIGHTEN,
    SCREEN,
    ADDITIVE,
    /**
     * AVERAGE is computed by BlendCore's own weighted mean. Blend.blendPixel leaves the base
     * unchanged for it.
     */
    AVERAGE,
    OVERLAY
}
