/*
 * Checks three YapVideoUtils helpers under Robolectric: folder-to-video conversion, recursive
 * folder deletion and view-to-bitmap capture.
 */
package com.zendevo.bitmapstomp4

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class YapVideoUtilsTest {

    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun convertFileToVideoEncodesNumberedPicturesInOrderThenDeletesFolder() {
        val folder = temp.newFolder("x_pic")
        // Named 1, 10 and 2 so that lexical order (1, 10, 2) differs from numeric order (1, 2,
        // 10). The expected red, green, blue order shows the pictures are taken numerically.
        mapOf("1.jpg" to Color.RED, "10.jpg" to Color.BLUE, "2.jpg" to Color.GREEN).forEach { (name, color) ->
            File(folder, name).outputStream().use {
                Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                    .compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        }
        // The test expects the video beside the folder, named x.mp4 after the folder x_pic.
        val video = File(temp.root, "x.mp4")

        YapVideoUtils.convertFileToVideo(folder.path, RuntimeEnvironment.getApplication())
        // Waits up to 200 rounds of 50 ms, idling the main looper each time, until a toast signals
        // that the conversion has finished.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.getTextOfLatestToast() != null) break
            Thread.sleep(50)
        }

        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertFalse(folder.exists())
        val bytes = video.readBytes()
        // A 16x16 frame in NV12 takes 16*16*3/2 = 384 bytes, and the file is expected to hold
        // exactly three of them.
        val frameSize = 16 * 16 * 3 / 2
        assertEquals(3 * frameSize, bytes.size)
        // Y of red, green, then blue at each frame's first pixel, give or take the JPEG.
        listOf(82, 144, 41).forEachIndexed { frame, y ->
            assertTrue(Math.abs((bytes[frame * frameSize].toInt() and 0xff) - y) <= 3)
        }
    }

    @Test
    fun findFileAndDelectDeletesNestedFolder() {
        val root = temp.newFolder("nested")
        File(root, "a/b").mkdirs()
        File(root, "a/b/c.txt").writeText("c")
        File(root, "d.txt").writeText("d")

        // The folder holds both nested folders and files, and all of it must go.
        assertTrue(YapVideoUtils.findFileAndDelect(root))
        assertFalse(root.exists())
    }

    @Test
    fun convertViewToBitmapHasTheViewsSize() {
        val view = View(RuntimeEnvironment.getApplication())
        // Measuring and laying out the view gives it a 30x20 size before capture.
        view.measure(View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 30, 20)

        val bitmap = YapVideoUtils.convertViewToBitmap(view)

        assertEquals(30, bitmap.width)
        assertEquals(20, bitmap.height)
    }
}
