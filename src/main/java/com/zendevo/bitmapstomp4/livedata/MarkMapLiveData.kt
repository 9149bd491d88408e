package com.zendevo.bitmapstomp4.livedata

import androidx.lifecycle.MutableLiveData

import com.zendevo.bitmapstomp4.beans.WarterMarkBean

/**
 * The watermarks by tag, one map shared by every WaterMarkView; the views write into it.
 */
class MarkMapLiveData private constructor() :
    MutableLiveData<HashMap<String, WarterMarkBean>>(HashMap()) {

    override fun getValue(): HashMap<String, WarterMarkBean> = super.getValue()!!

    companion object {
        private val instance by lazy { MarkMapLiveData() }

        fun get() = instance
    }
}
