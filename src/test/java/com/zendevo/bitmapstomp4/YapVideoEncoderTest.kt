package com.zendevo.bitmapstomp4

import android.graphics.Bitmap
import android.graphics.Color

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YapVideoEncoderTest {

    @Test
    fun getNV12WritesYPlaneThenInterleavedUVAtHalfResolution() {
        // Left half white, right half blue; the bottom row is green.
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        for (y in 0 until 4) for (x in 0 until 4) {
            bitmap.setPixel(x, y, if (y == 3) Color.GREEN else if (x < 2) Color.WHITE else Color.BLUE)
        }
        val encoder = YapVideoEncoder(object : IYapVideoProvider<Bitmap> {
            override fun next() = throw UnsupportedOperationException()
            override fun size() = 0
        }, File("unused.mp4"), 20)

        val nv12 = encoder.getNV12(4, 4, bitmap).map { it.toInt() and 0xff }

        assertEquals(24, nv12.size)
        assertEquals(listOf(235, 235, 41, 41), nv12.subList(0, 4))
        assertEquals(listOf(144, 144, 144, 144), nv12.subList(12, 16))
        // U then V for each 2x2 block, sampled at its top left: white, blue, white, blue.
        assertEquals(listOf(128, 128, 240, 110, 128, 128, 240, 110), nv12.subList(16, 24))
    }
}
