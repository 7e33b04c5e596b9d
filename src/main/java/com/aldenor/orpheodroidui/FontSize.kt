package com.aldenor.orpheodroidui

/**
 * Text sizes, in pixels of a web page.
 */
enum class FontSize(val size: Float) {
    body1(16f)
}
