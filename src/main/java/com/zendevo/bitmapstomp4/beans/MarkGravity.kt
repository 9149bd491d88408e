package com.zendevo.bitmapstomp4.beans

/**
 * Where a text mark stands across the width that its point's x gives; see [WarterMarkBean].
 */
enum class MarkGravity {
    DEFAULT, CENTER, LEFT, RIGHT
}
