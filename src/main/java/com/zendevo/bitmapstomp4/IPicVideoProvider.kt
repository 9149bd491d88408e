package com.zendevo.bitmapstomp4

/**
 * Hands [FileToVideoEncoder] its pictures by index and hears how far it has come.
 */
interface IPicVideoProvider<T> {
    fun size(): Int

    fun next(index: Long): T

    fun progress(progress: Float)
}
