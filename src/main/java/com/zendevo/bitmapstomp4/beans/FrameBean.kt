/*
 * Holds one NV21 frame with its timestamp, dimensions, end-frame flag and an input buffer index
 * that defaults to -1.
 */
package com.zendevo.bitmapstomp4.beans

data class FrameBean(
    var nv21: ByteArray,
    val currentTime: Long,
    val width: Int, val height: Int,
    var endFrame: Boolean = false,
    var inputBufferIndex: Int = -1
) {

    override fun toString(): String {
        return "FrameBean(currentTime=$currentTime, width=$width, height=$height, endFrame=$endFrame, inputBufferIndex=$inputBufferIndex)"
    }
}
