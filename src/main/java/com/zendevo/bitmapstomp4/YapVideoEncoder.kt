/*
 * Turns bitmaps into NV12 and encodes frames pulled from a provider as H.264 into an MPEG-4 file.
 * init must run before start, since it creates and configures the codec and opens the muxer on the
 * output path. start runs a worker thread that pulls each frame, queues it to the codec and drains
 * the output into the muxer. The muxer starts once the codec reports its output format. When the
 * loop ends, the codec and muxer are released and the finish callback runs on that worker thread.
 */
package com.zendevo.bitmapstomp4

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer

import java.io.File

import kotlin.concurrent.thread

/**
 * Encodes the NV12 frames that [provider] hands on as H.264 into an MPEG-4 file, on a thread of
 * its own, until [stop] is called or a frame carries [com.zendevo.bitmapstomp4.beans.FrameBean.endFrame].
 */
class YapVideoEncoder(
    private val provider: IYapVideoProvider<Bitmap>,
    private val outFile: File,
    private val frameRate: Int
) {
    private lateinit var codec: MediaCodec
    private lateinit var muxer: MediaMuxer
    /**
     * Holds -1 until the codec reports its output format and the track is added to the muxer.
     */
    private var trackIndex = -1
    private var muxerStarted = false
    private var finishCallback: (() -> Unit)? = null

    /**
     * stop writes this flag from the caller's thread while the worker thread reads it, so volatile
     * makes the change visible to the loop.
     */
    @Volatile
    private var isRunning = false

    fun init(width: Int, height: Int, bitRate: Int) {
        val format = MediaFormat.createVideoFormat(MIME_TYPE, width, height)
        // Semi-planar YUV 4:2:0 is the layout that getNV12 produces: a full Y plane followed by
        // interleaved U and V.
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        )
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
        // One key frame per second of video.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
        codec = MediaCodec.createEncoderByType(MIME_TYPE)
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    }

    /**
     * The Y plane of [width] x [height] from the bitmap's top left, then U and V interleaved at half
     * resolution (BT.601).
     */
    fun getNV12(width: Int, height: Int, bitmap: Bitmap): ByteArray {
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        // The Y plane takes width*height bytes and chroma adds half as many, so a 4x4 picture
        // needs 24 bytes.
        val nv12 = ByteArray(width * height * 3 / 2)
        var uvIndex = width * height
        for (j in 0 until height) {
            for (i in 0 until width) {
                val pixel = argb[j * width + i]
                val r = pixel shr 16 and 0xff
                val g = pixel shr 8 and 0xff
                val b = pixel and 0xff
                // White gives (220*255+128) shr 8 = 219, plus 16 = 235. Blue gives (25*255+128)
                // shr 8 = 25, plus 16 = 41.
                nv12[j * width + i] = ((66 * r + 129 * g + 25 * b + 128 shr 8) + 16).toByte()
                // Chroma comes only from the top-left pixel of each 2x2 block, without averaging,
                // so uvIndex advances by two bytes per block.
                if (j % 2 == 0 && i % 2 == 0) {
                    // For blue, U is (112*255+128) shr 8 = 112, plus 128 = 240. V is -4462 shr 8 =
                    // -18, plus 128 = 110, because shr rounds negative values down.
                    nv12[uvIndex++] = ((-38 * r - 74 * g + 112 * b + 128 shr 8) + 128).toByte()
                    nv12[uvIndex++] = ((112 * r - 94 * g - 18 * b + 128 shr 8) + 128).toByte()
                }
            }
        }
        return nv12
    }

    fun setFinishCallbacke(callback: () -> Unit) {
        finishCallback = callback
    }

    fun start() {
        isRunning = true
        thread(name = "YapVideoEncoder") {
            codec.start()
            var ended = false
            // provider.next can block, so a stop is only noticed between frames.
            while (isRunning && !ended) {
                val frame = provider.next()
                ended = frame.endFrame
                queue(frame.nv21, frame.currentTime, ended)
                drain(ended)
            }
            // When stopped before an end frame, an empty end-of-stream buffer closes the stream so
            // that drain(true) can wait for the last output.
            if (!ended) {
                queue(ByteArray(0), 0, true)
                drain(true)
            }
            codec.stop()
            codec.release()
            // MediaMuxer.stop throws if the muxer was never started, which happens when no output
            // format was reported.
            if (muxerStarted) muxer.stop()
            muxer.release()
            finishCallback?.invoke()
        }
    }

    /**
     * Ends the recording once the frame that the encoder waits for has come: end of stream is
     * queued and drained, the file is closed, then the finish callback runs.
     */
    fun stop() {
        isRunning = false
    }

    private fun queue(data: ByteArray, presentationTimeUs: Long, endOfStream: Boolean) {
        // A timeout of -1 waits without limit for a free input buffer.
        val index = codec.dequeueInputBuffer(-1)
        codec.getInputBuffer(index)!!.apply {
            clear()
            put(data)
        }
        val flags = if (endOfStream) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
        codec.queueInputBuffer(index, 0, data.size, presentationTimeUs, flags)
    }

    private fun drain(endOfStream: Boolean) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            // Mid-stream, this returns so the next frame can be queued. At end of stream, it keeps
            // polling until the buffer flagged end of stream comes out.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(codec.outputFormat)
                muxer.start()
                muxerStarted = true
            } else if (index >= 0) {
                // Codec config data already reaches the muxer through the output format given to
                // addTrack, so that buffer is released without being written.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) info.size = 0
                // Samples that arrive before the muxer has started are dropped.
                if (info.size > 0 && muxerStarted) {
                    val buffer = codec.getOutputBuffer(index)!!
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    muxer.writeSampleData(trackIndex, buffer, info)
                }
                codec.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            }
        }
    }

    companion object {
        private const val MIME_TYPE = "video/avc"
        private const val I_FRAME_INTERVAL = 1
        private const val TIMEOUT_US = 10_000L
    }
}
