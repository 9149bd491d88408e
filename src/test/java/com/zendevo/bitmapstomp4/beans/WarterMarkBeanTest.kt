/*
 * Checks where WarterMarkBean places a mark's x across the width given by its point, for each
 * gravity, with an offset and with an overlay point.
 */
package com.zendevo.bitmapstomp4.beans

import android.graphics.Point

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Robolectric measures text as 0 wide, so the width that x gives is all that gravity sees. */
@RunWith(RobolectricTestRunner::class)
class WarterMarkBeanTest {

    private fun x(gravity: MarkGravity) = WarterMarkBean(point = Point(720, 40), text = "mark", gravity = gravity).point.x

    @Test
    fun gravityAndOffsetPlaceTextAcrossTheGivenWidth() {
        // The expected values are 720/2 = 360 for CENTER, 20 for LEFT and 720 - 20 = 700 for
        // RIGHT, while DEFAULT keeps 720 as given.
        assertEquals(360, x(MarkGravity.CENTER))
        assertEquals(20, x(MarkGravity.LEFT))
        assertEquals(700, x(MarkGravity.RIGHT))
        assertEquals(720, x(MarkGravity.DEFAULT))

        val shifted = WarterMarkBean(
            point = Point(720, 40), text = "mark", gravity = MarkGravity.RIGHT, offset = -30, isOver = false
        )
        // The offset of -30 moves the RIGHT position from 700 to 670.
        assertEquals(670, shifted.point.x)
        assertFalse(shifted.isOver)

        val overlaid = WarterMarkBean(
            point = Point(720, 40), text = "mark", overlyPoint = Point(1280, 60), gravity = MarkGravity.CENTER
        )
        // With an overlay point, CENTER applies to the overlay width, 1280/2 = 640, and point.x
        // stays at 720.
        assertEquals(640, overlaid.overlyPoint!!.x)
        assertEquals(720, overlaid.point.x)
    }
}
