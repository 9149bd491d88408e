package com.zendevo.bitmapstomp4

import com.zendevo.bitmapstomp4.beans.FrameBean

/**
 * Hands [YapVideoEncoder] its frames, already turned into NV12.
 */
interface IYapVideoProvider<T> {
    fun next(): FrameBean

    fun size(): Int
}
