/*
 * A FrameLayout that shows a TextureView preview with an ImageView of watermarks on top, and acts
 * as the frame provider for a YapVideoEncoder that records the preview. Watermark beans live in a
 * shared tag-keyed map. obtainBitmap redraws them into mDisPlayBitmap, which is shown on screen,
 * and into mOverlBitmap, which is drawn onto every captured frame. starRecordQuenen sets up the
 * encoder, then starts a coroutine loop that captures frames at rate ticks per second, turns them
 * into NV12 and puts them in a priority queue ordered by timestamp, which next() takes from.
 * Pause, resume and stop work through the pause flag, the loop's Job and the encoder's finish
 * callback.
 */
package com.zendevo.bitmapstomp4.weight

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.TextureView
import android.widget.FrameLayout
import android.widget.ImageView

import com.zendevo.bitmapstomp4.IYapVideoProvider
import com.zendevo.bitmapstomp4.R
import com.zendevo.bitmapstomp4.YapVideoEncoder
import com.zendevo.bitmapstomp4.YapVideoUtils
import com.zendevo.bitmapstomp4.beans.FrameBean
import com.zendevo.bitmapstomp4.beans.WarterMarkBean
import com.zendevo.bitmapstomp4.livedata.MarkMapLiveData
import com.zendevo.bitmapstomp4.livedata.WaterSizeLiveData
import com.zendevo.bitmapstomp4.utils.LogPlus

import java.io.File
import java.util.concurrent.PriorityBlockingQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Rounds an odd value down to the next even one.
fun roundDownToEven(value: Int): Int = if (value % 2 == 0) value else value - 1

class WaterMarkView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), IYapVideoProvider<Bitmap> {

    /**
     * Both lazy lookups depend on the layout inflated in init, so they must not be touched before
     * it runs.
     */
    val textureView by lazy { findViewById<TextureView>(R.id.play_textureview) }
    val markImage by lazy { findViewById<ImageView>(R.id.mark_image) }
    var videoEncoder: YapVideoEncoder? = null
    /**
     * Reusable RGB_565 buffers sized to the preview. Index 0 doubles as the readiness check for
     * refreshBitmap and addWaterMark.
     */
    var mSrcBitmapArr: Array<Bitmap?> = arrayOfNulls(3)
    var mDisPlayBitmap: Bitmap? = null

    /**
     * Written by obtainBitmap on the caller's thread and read by capture coroutines on IO threads.
     */
    @Volatile
    var mOverlBitmap: Bitmap? = null
    /**
     * The MarkMapLiveData value read at construction. Beans with the same tag replace each other,
     * and the same map instance is shared with whatever else holds that value.
     */
    val warterMap=MarkMapLiveData.get().value

    var picfile: File? =null
    val queue by lazy {
        // Orders frames by currentTime, so take() yields the earliest timestamp first. For
        // example, a frame at 50000 comes out before one at 100000. 500 is only the initial
        // capacity.
        PriorityBlockingQueue<FrameBean>(500) { o1, o2 ->
            (o1.currentTime - o2.currentTime).toInt()
        }
    }
    /**
     * Capture ticks per second. It must be at least 1, because the loop computes 1000L / rate.
     */
    var rate = 20
    var bitRate = 2073600
    var isCache = true
    private var pause = false
 val TAG = "BitmapToMp4";
    val handle by lazy { Handler(Looper.getMainLooper()) }

    private val textPaint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG or Paint.DEV_KERN_TEXT_FLAG)
    }

    /**
     * Holds a wall-clock millisecond value from init until the first capture. After that it holds
     * the elapsed microseconds since lastTime, which the pause branch reads.
     */
    @Volatile
    var ptsUsec: Long = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.water_mark_view, this, true)
        initView(attrs)
        ptsUsec = System.currentTimeMillis()
    }

    private fun initView(attrs: AttributeSet?) {

        // Without attributes, mSrcBitmapArr keeps the default cache of 3 bitmaps.
        attrs?.apply {
            var typedArray = context.obtainStyledAttributes(attrs, R.styleable.WaterMarkView)
            rate = typedArray.getInt(R.styleable.WaterMarkView_rate, 20)
            val cacheSize = typedArray.getInt(R.styleable.WaterMarkView_cacheSize, 3)
            // A default of -1 means starRecordQuenen derives the bit rate from the preview size.
            bitRate = typedArray.getInt(R.styleable.WaterMarkView_bitRate, -1)
            // A cacheSize below 1 falls back to 3 buffers.
            mSrcBitmapArr =
                arrayOfNulls(if (cacheSize < 1) 3 else cacheSize)
            isCache = typedArray.getBoolean(R.styleable.WaterMarkView_isCache, true)
            typedArray.recycle()
        }
        // Runs on every layout pass. The cache is reallocated only when index 0 is missing or its
        // size differs from the preview rounded to even numbers; for example, 1081x721 gives
        // 1080x720. The view's own rounded size is published to WaterSizeLiveData on every pass.
        textureView.viewTreeObserver.addOnGlobalLayoutListener {
            // 缓存位图尺寸与预览不一致时重新创建
            if (mSrcBitmapArr[0] == null || (mSrcBitmapArr[0]?.width != roundDownToEven(textureView.measuredWidth)
                        || mSrcBitmapArr[0]?.height != roundDownToEven(textureView.measuredHeight))
            ) {
                for (index in mSrcBitmapArr.indices) {
                    mSrcBitmapArr[index] = (Bitmap.createBitmap(
                        roundDownToEven(textureView.measuredWidth),
                        roundDownToEven(textureView.measuredHeight),
                        Bitmap.Config.RGB_565
                    ))
                }
                LogPlus.w("width=${roundDownToEven(this.measuredWidth)}----,height= ${roundDownToEven(this.measuredHeight)}")
            }

            WaterSizeLiveData.get().value = roundDownToEven(this.measuredWidth) to roundDownToEven(this.measuredHeight)
        }

    }
    /**
     * Copies the TextureView into cache buffer index, or into a fresh bitmap when there is no
     * buffer or the copy returns null, then draws the overlay at the origin. The buffer is shared,
     * so the next call with the same index overwrites what was returned.
     */
    fun getBitmap(index: Int=0):Bitmap{
        val bitmap =mSrcBitmapArr[index]?.let {
            textureView.getBitmap(it) ?: textureView.getBitmap()
        }?: textureView.getBitmap()
        LogPlus.i(TAG,"getBitmap:---- ${bitmap?.width}----height---${bitmap?.height}------displayWidth==${mOverlBitmap?.width}----" +
                "displayHeight==${mOverlBitmap?.height}textureWith==${textureView.width}----${textureView.height}+-----$measuredWidth---$measuredHeight")
        val canvas = Canvas(bitmap!!)
        mOverlBitmap?.apply { canvas.drawBitmap(this, 0f, 0f, textPaint) }
        canvas.save()
        canvas.restore()
        return bitmap
    }
    /**
     * On API 24 and later, captures through YapVideoUtils.convertView2Bitmap with the main-thread
     * handler. Below that, or on a null result, it uses textureView.getBitmap().
     */
    fun getCopyBitmap(index: Int=0):Bitmap{
  val bitmap =mSrcBitmapArr[index]?.let {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          YapVideoUtils.convertView2Bitmap(textureView, it, handle)
      } else {
          null
      }?: textureView.getBitmap()
        }?: textureView.getBitmap()
        LogPlus.i(TAG,"getBitmap:---- ${bitmap?.width}----height---${bitmap?.height}------displayWidth==${mOverlBitmap?.width}----" +
                           "displayHeight==${mOverlBitmap?.height}textureWith==${textureView.width}----${textureView.height}+-----$measuredWidth---$measuredHeight")
        val canvas = Canvas(bitmap!!)
        mOverlBitmap?.apply { canvas.drawBitmap(this, 0f, 0f, textPaint) }
        canvas.save()
        canvas.restore()
        return bitmap
    }
 /**
  * Shares the instance lock with obtainBitmap, so mOverlBitmap cannot be recycled or replaced
  * while it is drawn onto a frame. Recording and takingPicture both capture through this method.
  */
 @Synchronized   fun getBitmap(): Bitmap {
        // Falls back to a copy of the display bitmap when the TextureView has none, or to a blank
        // bitmap before any mark was drawn: callers recycle what they get.
        val bitmap = textureView.bitmap ?: mDisPlayBitmap?.copy(Bitmap.Config.ARGB_8888, true)
            ?: Bitmap.createBitmap(roundDownToEven(textureView.width), roundDownToEven(textureView.height), Bitmap.Config.ARGB_8888)
        mOverlBitmap?.apply {
            val canvas = Canvas(bitmap)
            canvas.drawBitmap(this, 0f, 0f, textPaint)
            canvas.save()
            canvas.restore()
        }
          return bitmap
    }

    /**
     * Blocks the calling thread until a frame is queued.
     */
    override fun next(): FrameBean {
        return queue.take()
    }

    /**
     * The count of queued frames.
     */
    override fun size() = queue.size

   /**
    * Rebuilds both bitmaps at the TextureView's even-rounded size on every call, recycling the
    * previous ones. It calls setImageBitmap, so it must run on the main thread.
    */
   @Synchronized fun obtainBitmap() {
        mDisPlayBitmap?.recycle()
        mDisPlayBitmap = null
        mDisPlayBitmap = Bitmap.createBitmap(roundDownToEven(textureView.width),roundDownToEven( textureView.height) , Bitmap.Config.ARGB_8888)
        mDisPlayBitmap?.setHasAlpha(true)
        val canvas = Canvas(mDisPlayBitmap!!)
        mOverlBitmap?.recycle()
        mOverlBitmap = Bitmap.createBitmap(roundDownToEven(textureView.width),roundDownToEven( textureView.height) , Bitmap.Config.ARGB_8888)
        mOverlBitmap?.setHasAlpha(true)
        val overly = Canvas(mOverlBitmap!!)
        warterMap.forEach { (_, bean) ->
            val point = bean.overlyPoint ?: if (bean.isOver) bean.point else null
            if (bean.bitmap != null) {
                canvas.drawBitmap(bean.bitmap!!, bean.point.x.toFloat(),  bean.point.y.toFloat(), bean.paint)
                point?.let {
                    overly.drawBitmap(bean.bitmap!!, it.x.toFloat(), it.y.toFloat(), bean.paint)
                }
                // Bitmap beans skip the text drawing below.
                return@forEach
            }
            // Text is split on \n or \r\n, and lines are spaced by textSize on the display bitmap
            // and on the overlay.
            val strs= bean.text.split("\\r?\\n".toRegex())
            LogPlus.e("$strs--"+"${strs.size}")
            // For example, "A\r\nB" with textSize 30 at y=100 draws "A" at 100 and "B" at 130.
            strs.forEachIndexed { index, s ->
                canvas.drawText(
                    s,
                    bean.point.x.toFloat(),
                    bean.point.y.toFloat()+index*bean.textSize,
                    bean.paint
                )

            }
            point?.let {
                strs.forEachIndexed { index, s ->
                    overly.drawText(
                        s,
                        it.x.toFloat(),
                        it.y.toFloat()+index*bean.textSize,
                        bean.paint
                    )
                }
            }
        }
        canvas.save()
        canvas.restore()
        overly.save()
        overly.restore()
        markImage.setImageBitmap(mDisPlayBitmap)
    }
    /**
     * Throttles refreshBitmap and addWaterMark to one redraw per 200 ms. A change made inside that
     * window is stored but is not drawn until a later call redraws.
     */
    var refreshTime=0L
    /**
     * 用[waterData]更新水印，距上次刷新超过200毫秒时重绘
     * */
    fun refreshBitmap(waterData: List<WarterMarkBean>? = null) {
        // Before the cache exists, meaning before the first layout pass or starRecordQuenen, the
        // passed beans are dropped rather than stored.
        if (mSrcBitmapArr[0] == null) return
        waterData?.forEach {
            warterMap[it.tag] = it

        }
        if(System.currentTimeMillis()-refreshTime>200) {
            obtainBitmap()
            refreshTime=System.currentTimeMillis()
        }
    }

    fun addWaterMark(bean: WarterMarkBean) {
        if (mSrcBitmapArr[0] == null) return
        warterMap[bean.tag] = bean
        if(System.currentTimeMillis()-refreshTime>200){
            obtainBitmap()
            refreshTime=System.currentTimeMillis()
        }
    }

    /**
     * Removal and clearing always redraw, with no throttle.
     */
    fun removeWaterMark(tag: String) {
        warterMap.remove(tag)
        obtainBitmap()
    }

    fun clearWaterMark() {
        warterMap.clear()
        obtainBitmap()
    }

     /**
      * The order is: allocate buffers at the preview size, create and init the encoder with this
      * view as provider, launch the capture loop, set the finish callback, and start the encoder.
      */
     fun starRecordQuenen(path: String) {
        LogPlus.w(TAG,"rate=${rate}----bitRate==${bitRate}----${mSrcBitmapArr.size}")
        for (index in mSrcBitmapArr.indices) {
            mSrcBitmapArr[index] = (Bitmap.createBitmap(
                roundDownToEven(textureView.measuredWidth),
                roundDownToEven(textureView.measuredHeight),
                Bitmap.Config.RGB_565
            ))
        }

        videoEncoder = YapVideoEncoder(this, File(path), rate)
        // For example, a 1080x720 preview gives a bit rate of 777600.
        if (bitRate==-1) bitRate = roundDownToEven(textureView.measuredWidth) * roundDownToEven(textureView.measuredHeight)
        videoEncoder?.init(
            roundDownToEven(textureView.measuredWidth),
            roundDownToEven(textureView.measuredHeight),
            bitRate
        )

        scopelaunch = GlobalScope.launch(Dispatchers.IO)  {
          var lastTime = System.currentTimeMillis()
            queue.clear()
            var index = 0
          // At rate 20 the interval is 50 ms.
          val interval = 1000L / rate
            while (isActive) {
                if (!pause) {
                    // A new child coroutine starts on every tick, so captures can overlap. Each
                    // takes its frame number here, in tick order.
                    val frameIndex = ++index
                    launch(context = Dispatchers.IO) {
                        val currTime = (System.currentTimeMillis() - lastTime) * 1000
                        val time = System.currentTimeMillis()
                        val data= getBitmap()
                        val encoder = videoEncoder ?: return@launch
                        // The timestamp comes from the frame number, not the wall clock. Frame 3
                        // at rate 20 gets 3*50*1000 = 150000 µs. index does not advance while
                        // paused, so a pause leaves no gap in the timestamps.
                        val ptsUsec1 = frameIndex * interval * 1000
                        LogPlus.w("当前实际帧时间=${currTime / 1000}---获取图片花费了=${System.currentTimeMillis() - time}-----时间间隔=${(currTime - ptsUsec) / 1000}+---多少帧了=$frameIndex")
                        ptsUsec= currTime
                        val nv12 = encoder.getNV12(
                            roundDownToEven(data.width),
                            roundDownToEven(data.height),
                            data
                        )
                        val ptsleep = System.currentTimeMillis() - time
                        if (ptsleep>150){
                            LogPlus.e("当前固化帧时间=${ptsUsec1/ 1000}---图片数据花费了=${System.currentTimeMillis()-time}-----时间间隔=50+---多少帧了=$frameIndex")
                        }
                        // Each child waits until 240 ms after it started before queueing. For
                        // example, a 100 ms capture waits a further 140 ms. Frames can finish out
                        // of order, and the priority queue restores timestamp order.
                        if (ptsleep<240) delay(240-ptsleep)
                        queue.put(FrameBean(nv12, ptsUsec1, data.width, data.height))

                        // The bitmap from getBitmap() is new on each call, so it is recycled once
                        // its NV12 data has been taken.
                        data.recycle()
                        // Runs on every 200th frame.
                        if (frameIndex%200==0){
                            System.gc()
                            LogPlus.i("系统gc")
                        }
                    }
                }else{
                    // While paused, lastTime slides forward so that currTime resumes from the last
                    // ptsUsec. For example, ptsUsec 5000000 sets lastTime to now minus 5000 ms.
                    lastTime= System.currentTimeMillis()-ptsUsec/1000

                    LogPlus.i(TAG,"录像暂停了---$ptsUsec----lastTime=$lastTime")
                }
                // The loop keeps ticking at the interval even while paused.
                delay(interval)
            }
        }

        // Cancelling the loop here is what makes isRecording() return false. The listener then
        // gets the output path on the main thread.
        videoEncoder?.setFinishCallbacke {
            scopelaunch?.cancel()
           CoroutineScope(Dispatchers.Main).launch {
                recordFinishedListener?.invoke(path)
            }
        }
        videoEncoder?.start()
    }

    var scopelaunch: Job? = null

    /**
     * 暂停录像
     * */
    fun pauseRecord():Boolean {
        // Sets pause only while the loop is active, and returns whether recording is now paused.
        pause=this.isRecording()
        return pause
    }
    /**
     * 恢复录像
     * */
    fun resumeRecord():Boolean{
       // While recording, this clears pause and returns true. When not recording, it sets pause to
       // true and returns false.
       pause=!this.isRecording()
        return !pause
    }

    fun isPause():Boolean{
       return pause
    }

    fun stopRecordQuenen() {
        pause=false
        // The encoder stops 400 ms later on the main thread. The loop keeps running until the
        // finish callback cancels it.
        postDelayed({  videoEncoder?.stop()},400)
    }

    // A recording still running when the view leaves its window is finished as stopRecordQuenen
    // finishes it, at once, since a detached view runs no posted action.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pause = false
        videoEncoder?.stop()
    }

    /**
     * Unlike the capture size, this size is not rounded to even numbers.
     */
    fun getMarkSize()= Point(textureView.measuredWidth,textureView.measuredHeight)


    var recordFinishedListener:((String)->Unit)?=null
    /**
     * 拍照 截图
     * */
    fun takingPicture(path:String):String?{
        // Saves the same composite that recording captures. Returns the path on success and null
        // otherwise.
        val bitmap =getBitmap()
        if (YapVideoUtils.saveBitmapInFile(path,bitmap,context)){
            return path
        }
       return null
    }

    /**
     * True from the loop's launch until it is cancelled by the finish callback.
     */
    fun isRecording():Boolean = scopelaunch?.isActive?:false
}
