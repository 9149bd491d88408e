/*
 * Turns views into bitmaps, saves bitmaps as JPEG files, builds an MP4 from a folder of numbered
 * JPEG frames, and deletes folders recursively. In convertFileToVideo, the sorted frame files sit
 * behind an IPicVideoProvider that FileToVideoEncoder pulls from by index. Its progress callback
 * deletes the source folder once progress reaches 1 and shows a toast. The capture helpers and
 * saveBitmapInFile stand alone, and the methods share no state.
 */
package com.zendevo.bitmapstomp4

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.PixelCopy
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Toast

import androidx.annotation.RequiresApi

import com.zendevo.bitmapstomp4.utils.LogPlus

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object YapVideoUtils {


    /**
     * Uses the view's drawing cache, or, if none is produced, draws the view into a new RGB_565
     * bitmap of its measured size.
     */
    fun convertViewToBitmap(view: View): Bitmap{
        //启用DrawingCache
        view.destroyDrawingCache()
        view.buildDrawingCache()
        //获取屏幕截图
        var bitmap = view.drawingCache
        if (bitmap == null){
            // The view must already be measured, because a zero width or height makes createBitmap
            // throw.
            bitmap = Bitmap.createBitmap(view.measuredWidth,view.measuredHeight,Bitmap.Config.RGB_565)
            val c = Canvas(bitmap)
            view.draw(c)
        }

        return bitmap
    }

    /**
     * 使用android系统自带的接口把TextureView 转为Bitmap
     *
     * The copy finishes later and is reported on [handler]'s thread. Called on any other thread,
     * this waits for it; called on that thread, it returns at once and the pixels come later.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    fun convertView2Bitmap(view: TextureView, bitmap: Bitmap?,handler: Handler): Bitmap {

        val surface = Surface(view.surfaceTexture)
        val copied = CountDownLatch(1)

        // A null bitmap throws here. The listener releases the surface and counts down whatever
        // result code the copy reports.
        PixelCopy.request(surface, bitmap!!, PixelCopy.OnPixelCopyFinishedListener {
            surface.release()
            copied.countDown()
        }, handler)

        if (!handler.looper.isCurrentThread) copied.await()
        return bitmap
    }

    /**
     * 传入图片文件的文件夹路径，把其中的图片生成视频
     */
    fun convertFileToVideo(path: String, context: Context){
        var startTime = System.currentTimeMillis()
        //遍历文件，写到list
        LogPlus.w(path)
        var file = File(path)

        // Only a path ending in "_pic" that is not a regular file is processed, so "/x/a_pic"
        // yields "/x/a.mp4".
        if (path.endsWith("_pic") && !file.isFile){
            var list = file.listFiles { _, name ->
                name.endsWith(".jpg")
            } ?: return
            // Frames are ordered by their numeric name, so "9.jpg" comes before "10.jpg", unlike a
            // plain name sort. A name that is not a number throws NumberFormatException.
            Arrays.sort(list) { o1, o2 ->
                o1.name.replace(".jpg","").toInt() - o2.name.replace(".jpg","").toInt()
            }
            LogPlus.w("图片--${list.size}--${Arrays.toString(list)}")
            if (list.isEmpty()) {
                return
            }
            var iPicVideoProvider = object :IPicVideoProvider<Bitmap>{
                override fun size(): Int {
                    return list.size
                }

                // Each frame is decoded from disk only when the encoder asks for that index.
                override fun next(index: Long): Bitmap {
                    var picFile = list[index.toInt()]
                    val bitmap = BitmapFactory.decodeFile(picFile.absolutePath)
                    return bitmap
                }

                override fun progress(progress: Float) {

                    Log.e("生成video", "progress: ----->" + progress)
                    // Completion is taken as progress of 1 or more. The source folder is deleted
                    // only then, after all frames have been read.
                    if (progress >= 1f){
                        //生成完成
                        //删除文件夹
                        findFileAndDelect(file)
                        LogPlus.w("完成的时间为-----------${System.currentTimeMillis() - startTime}")
                        // Posting to Dispatchers.Main shows the toast on the main thread,
                        // whichever thread reports progress.
                        GlobalScope.launch(Dispatchers.Main) {
                            Toast.makeText(context,"视频生成完成,耗时--${(System.currentTimeMillis() - startTime) / 1000f}s",Toast.LENGTH_SHORT).show()
                        }

                    }
                }

            }
            // The output name replaces every "_pic" in the absolute path, not just the trailing
            // one.
            FileToVideoEncoder(iPicVideoProvider,File(file.absolutePath.replace("_pic",".mp4")),20).start()
        }
    }

    /**
     * 保存bitmap到SD卡中,保存成功则返回true;否则返回false.
     */
    fun saveBitmapInFile(path: String, bitmap: Bitmap, context: Context): Boolean {
        // Stays false unless compress reports success, so an exception before or during
        // compression returns false.
        var b = false
        var fOut: FileOutputStream? = null
        var connection: MediaScannerConnection? = null
        try {
            fOut = FileOutputStream(path)
            // Compress并转换图像的方法
            b = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)

            // The client reads the shared connection variable, so a scan starts once connected and
            // the connection is dropped when the scan of this same path completes.
            connection = MediaScannerConnection(context, object : MediaScannerConnection.MediaScannerConnectionClient {
                override fun onMediaScannerConnected() {
                    connection?.scanFile(path, null)
                }

                override fun onScanCompleted(path1: String, uri: Uri) {
                    if (path1 == path) {
                        connection?.disconnect()
                        connection = null
                    }
                }
            })
            try {
                connection?.connect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (error: OutOfMemoryError) {
            error.printStackTrace()
        } finally {
            try {
                fOut?.flush()
                fOut?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            bitmap.recycle()
            return b
        }
    }


    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. The first failed
     * child stops the walk and returns false, leaving the remaining entries and the directory in
     * place.
     */
    fun findFileAndDelect(delectFile : File):Boolean{
        if (delectFile.isDirectory){
            //当前目录  去遍历
            var listFiles = delectFile.listFiles()
            listFiles?.apply {
                for (f in listFiles){
                    val b = findFileAndDelect(f)
                    //如果删除出错则不继续
                    if(!b){
                        return  false
                    }
                }
            }
        }
        return  delectFile.delete()

    }

}
