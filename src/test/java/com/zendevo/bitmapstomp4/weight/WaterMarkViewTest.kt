/*
 * Drives WaterMarkView inside a Robolectric activity, covering attributes, layout size, drawing
 * and removing marks, taking pictures and recording. Recording uses a pass-through H.264 codec, so
 * the output file holds raw NV12 frames whose bytes can be checked directly.
 */
package com.zendevo.bitmapstomp4.weight

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.FrameLayout

import com.zendevo.bitmapstomp4.R
import com.zendevo.bitmapstomp4.beans.WarterMarkBean
import com.zendevo.bitmapstomp4.livedata.WaterSizeLiveData

import java.io.File
import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class WaterMarkViewTest {

    @get:Rule
    val temp = TemporaryFolder()

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private val red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    /**
     * Idling the main looper after setContentView lets the layout pass run before the test reads
     * the view.
     */
    private fun showView(width: Int, height: Int, vararg attrs: Pair<Int, String>): WaterMarkView {
        val set = Robolectric.buildAttributeSet()
        attrs.forEach { set.addAttribute(it.first, it.second) }
        val view = WaterMarkView(activity, set.build())
        activity.setContentView(view, FrameLayout.LayoutParams(width, height))
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    /** The device's part: under Robolectric a TextureView never gets a SurfaceTexture itself. */
    private fun showPreview(width: Int, height: Int) = showView(width, height).apply {
        textureView.setSurfaceTexture(SurfaceTexture(false))
        addWaterMark(WarterMarkBean(tag = "logo", point = Point(10, 8), bitmap = red))
    }

    /**
     * The bitmap that the mark image currently shows.
     */
    private fun WaterMarkView.shown() = (markImage.drawable as BitmapDrawable).bitmap

    @Test
    fun readsAttributesAndPublishesEvenSizeOnLayout() {
        val view = showView(
            65, 49,
            R.attr.rate to "10", R.attr.cacheSize to "2", R.attr.bitRate to "5000", R.attr.isCache to "false"
        )

        assertEquals(10, view.rate)
        assertEquals(5000, view.bitRate)
        assertEquals(false, view.isCache)
        assertEquals(2, view.mSrcBitmapArr.size)
        // The 65x49 view is rounded down to an even 64x48 for the cache bitmaps and the published
        // size, while getMarkSize reports the raw 65x49.
        assertEquals(64, view.mSrcBitmapArr[1]!!.width)
        assertEquals(48, view.mSrcBitmapArr[1]!!.height)
        assertEquals(64 to 48, WaterSizeLiveData.get().value)
        assertEquals(Point(65, 49), view.getMarkSize())
    }

    @Test
    fun viewMadeInCodeWithoutAttributesLaysOutAndDrawsMarks() {
        val view = WaterMarkView(activity)
        activity.setContentView(view, FrameLayout.LayoutParams(64, 48))
        shadowOf(Looper.getMainLooper()).idle()

        view.addWaterMark(WarterMarkBean(tag = "logo", point = Point(10, 8), bitmap = red))
        assertEquals(Color.RED, view.shown().getPixel(12, 10))
    }

    @Test
    fun drawsBitmapMarkOnDisplayAndOverlayUntilRemoved() {
        val view = showView(64, 48)
        view.addWaterMark(WarterMarkBean(tag = "logo", point = Point(10, 8), bitmap = red))
        // The 8x8 mark at (10, 8) covers x 10 to 17 and y 8 to 15, so (12, 10) is red and (30, 30)
        // stays transparent.
        assertEquals(Color.RED, view.shown().getPixel(12, 10))
        assertEquals(Color.RED, view.mOverlBitmap!!.getPixel(12, 10))
        assertEquals(0, view.shown().getPixel(30, 30))

        view.removeWaterMark("logo")
        assertEquals(0, view.shown().getPixel(12, 10))
        assertEquals(0, view.mOverlBitmap!!.getPixel(12, 10))

        view.refreshTime = 0
        view.addWaterMark(WarterMarkBean(tag = "logo", point = Point(10, 8), bitmap = red))
        view.clearWaterMark()
        // With refreshTime set to 0, clearWaterMark is expected to empty the display just as
        // removeWaterMark does.
        assertEquals(0, view.shown().getPixel(12, 10))
    }

    @Test
    fun takingPictureSavesPreviewWithMarkAsJpeg() {
        val view = showPreview(64, 48)
        val path = File(temp.root, "shot.jpg").path

        assertEquals(path, view.takingPicture(path))
        val saved = BitmapFactory.decodeFile(path)
        assertEquals(64, saved.width)
        assertEquals(48, saved.height)
        // JPEG compression alters the colour, so the test only checks that the pixel is strongly
        // red.
        val pixel = saved.getPixel(14, 12)
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60)

        // A path in a folder that does not exist makes takingPicture return null.
        assertNull(view.takingPicture(File(temp.root, "missing/shot.jpg").path))
    }

    @Test
    fun takingPictureWithoutPreviewLeavesShownMarksIntact() {
        val view = showView(64, 48)
        val path = File(temp.root, "shot.jpg").path
        assertEquals(path, view.takingPicture(path))

        view.addWaterMark(WarterMarkBean(tag = "logo", point = Point(10, 8), bitmap = red))
        val shown = view.shown()
        assertEquals(path, view.takingPicture(path))
        // Taking a picture without a SurfaceTexture must neither recycle nor repaint the bitmap
        // being shown.
        assertFalse(shown.isRecycled)
        assertEquals(Color.RED, shown.getPixel(12, 10))
        assertEquals(0, shown.getPixel(30, 30))
    }

    /**
     * 64*48*3/2 = 4608 bytes per NV12 frame.
     */
    private val frameSize = 64 * 48 * 3 / 2
    /**
     * Lazy, because the TemporaryFolder root only exists once the rule has run, which is after
     * field initialisers.
     */
    private val recorded by lazy { File(temp.root, "record.mp4").path }
    /**
     * Set by the recording listener to the path of the finished file.
     */
    private var finished: String? = null

    /** Records the 64x48 preview with its mark through a pass-through encoder. */
    private fun startRecording() = showPreview(64, 48).apply {
        // The codec's input and output buffers are one frame large, and each output copies its
        // input, so every sample written is one raw frame.
        ShadowMediaCodec.addEncoder(
            "video/avc", ShadowMediaCodec.CodecConfig(frameSize, frameSize) { input, output -> output.put(input) }
        )
        recordFinishedListener = { finished = it }
        starRecordQuenen(recorded)
    }

    /**
     * Polls up to 200 times at 50 ms, idling the main looper each time so that posted work, such
     * as the listener, can run.
     */
    private fun awaitFinish() {
        for (i in 0 until 200) {
            if (finished != null) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun recordsFramesUntilStoppedThenCallsListener() {
        val view = startRecording()
        // The sleep leaves time for a few frames to be recorded.
        Thread.sleep(600)
        assertTrue(view.isRecording())
        assertTrue(view.pauseRecord())
        assertTrue(view.isPause())
        assertTrue(view.resumeRecord())
        assertEquals(false, view.isPause())
        view.stopRecordQuenen()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        awaitFinish()

        assertEquals(recorded, finished)
        val bytes = File(recorded).readBytes()
        assertTrue(bytes.isNotEmpty())
        // Each recorded sample is exactly one frame, so the file length is a whole multiple of
        // 4608.
        assertEquals(0, bytes.size % frameSize)
        // Y of pure red at the mark, Y of the blank preview beside it.
        assertEquals(82, bytes[10 * 64 + 12].toInt() and 0xff)
        // Y 16 is black, (0 + 128) shr 8 + 16, which is what the blank preview gives.
        assertEquals(16, bytes[30 * 64 + 30].toInt() and 0xff)
    }

    @Test
    fun closingTheScreenWhileRecordingFinishesTheVideo() {
        val view = startRecording()
        Thread.sleep(300)
        view.pauseRecord()
        // Replacing the content view detaches the view while it is paused, and that alone must
        // finish the file and call the listener.
        activity.setContentView(FrameLayout(activity))
        awaitFinish()

        assertEquals(recorded, finished)
        assertFalse(view.isRecording())
    }
}
