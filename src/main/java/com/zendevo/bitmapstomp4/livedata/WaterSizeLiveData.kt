package com.zendevo.bitmapstomp4.livedata

import androidx.lifecycle.MutableLiveData

/**
 * The even width and height of the WaterMarkView, published on each layout.
 */
class WaterSizeLiveData private constructor() : MutableLiveData<Pair<Int, Int>>() {

    companion object {
        private val instance by lazy { WaterSizeLiveData() }

        fun get() = instance
    }
}
