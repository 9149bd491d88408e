package com.zendevo.bitmapstomp4

import android.graphics.Bitmap

import com.zendevo.bitmapstomp4.beans.FrameBean
import com.zendevo.bitmapstomp4.weight.roundDownToEven

import java.io.File

/**
 * Encodes the pictures of [provider], in index order, into [outFile] at [frameRate] through
 * [YapVideoEncoder], at the first picture's size made even.
 */
class FileToVideoEncoder(
    private val provider: IPicVideoProvider<Bitmap>,
    private val outFile: File,
    private val frameRate: Int
) {

    /**
     * Reports progress as each picture is handed on, and 1 only once the file is complete.
     */
    fun start() {
        val count = provider.size()
        var picture: Bitmap? = provider.next(0)
        val width = roundDownToEven(picture!!.width)
        val height = roundDownToEven(picture.height)
        var index = 0L
        lateinit var encoder: YapVideoEncoder
        encoder = YapVideoEncoder(object : IYapVideoProvider<Bitmap> {
            override fun next(): FrameBean {
                provider.progress(index.toFloat() / count)
                val bitmap = picture ?: provider.next(index)
                picture = null
                val nv12 = encoder.getNV12(width, height, bitmap)
                bitmap.recycle()
                val frame = FrameBean(nv12, index * 1_000_000L / frameRate, width, height, index == count - 1L)
                index++
                return frame
            }

            override fun size() = (count - index).toInt()
        }, outFile, frameRate)
        encoder.init(width, height, width * height)
        encoder.setFinishCallbacke { provider.progress(1f) }
        encoder.start()
    }
}
