/*
 * Describes one text or bitmap mark with a position, color and text size, and derives a drawing
 * Paint and a measured text width on demand. Both are lazy, so they capture text, color and
 * textSize at first read and ignore later changes to those vars. The secondary constructors run
 * the primary one and then rewrite the x of a passed Point from a gravity, changing the caller's
 * Point object in place.
 */
package com.zendevo.bitmapstomp4.beans

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect

class WarterMarkBean(
    //唯一标志
    val tag: String = "BOOM",
    // 点
    var point: Point = Point(0, 32),
    var bitmap: Bitmap? = null,
    var text: String = "",
    var color: Int = Color.BLACK,
    var textSize: Float = 32f
) {

    // 字体
    val paint: Paint by lazy {
        // Anti-aliased, kerned paint with a dark gray shadow of radius 3, offset 1 pixel right and
        // down; it is built once from color and textSize.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DEV_KERN_TEXT_FLAG)
        paint.textSize = textSize
        paint.color = color
        paint.isFakeBoldText = false
        paint.setShadowLayer(3f, 1f, 1f, Color.DKGRAY)
        return@lazy paint
    }

    //计算文本长度
    val textLength by lazy {
        // Width of the text's bounding box as measured with paint, so reading it also forces paint
        // to be built.
        val rect = Rect()
        paint.getTextBounds(text, 0, text.length, rect)
        rect.width()
    }

    var isOver = true
    var overlyPoint: Point? = null

    override fun toString(): String {
        return "WarterMarkBean(tag='$tag', point=$point, bitmap=$bitmap, text='$text', color=$color, textSize=$textSize, isOver=$isOver, overlyPoint=$overlyPoint)"
    }


    constructor(
        tag: String = "BOOM",
        point: Point,
        bitmap: Bitmap? = null,
        text: String = "",
        color: Int = Color.BLACK,
        textSize: Float = 32f,
        overlyPoint: Point? = null,
        gravity: MarkGravity = MarkGravity.DEFAULT
    ) : this(
        tag,
        point,
        bitmap,
        text,
        color,
        textSize
    ) {
        // Only overlyPoint is repositioned here; point keeps its given x, and a null overlyPoint
        // leaves nothing to move.
        overlyPoint?.apply {
            this.x = when (gravity) {
                // With x 720 and textLength 100, CENTER gives 310 and RIGHT gives 600.
                MarkGravity.CENTER -> (overlyPoint.x - textLength) / 2
                MarkGravity.LEFT -> 20
                MarkGravity.RIGHT -> overlyPoint.x - textLength - 20
                else -> overlyPoint.x
            }
        }
        this.overlyPoint = overlyPoint
    }

    constructor(
        tag: String = "BOOM",
        point: Point,
        bitmap: Bitmap? = null,
        text: String = "",
        color: Int = Color.BLACK,
        textSize: Float = 32f,
        gravity: MarkGravity = MarkGravity.DEFAULT
    ) : this(tag, point, bitmap, text, color, textSize) {
        point.apply {
            this.x = when (gravity) {
                MarkGravity.CENTER -> (point.x - this@WarterMarkBean.textLength) / 2
                MarkGravity.LEFT -> 20
                MarkGravity.RIGHT -> point.x - this@WarterMarkBean.textLength - 20
                else -> point.x
            }
        }
    }

    constructor(
        tag: String = "BOOM",
        point: Point,
        bitmap: Bitmap? = null,
        text: String = "",
        color: Int = Color.BLACK,
        textSize: Float = 32f,
        gravity: MarkGravity = MarkGravity.DEFAULT,
        offset: Int,
        isOver: Boolean = true
    ) : this(tag, point, bitmap, text, color, textSize) {
        // Same gravity rule as the other constructors, with offset added in every case; LEFT with
        // offset 5 gives x 25.
        this.isOver = isOver
        this.point.apply {
            this.x = when (gravity) {
                MarkGravity.CENTER -> (point.x - this@WarterMarkBean.textLength) / 2 + offset
                MarkGravity.LEFT -> 20 + offset
                MarkGravity.RIGHT -> point.x - this@WarterMarkBean.textLength - 20 + offset
                else -> point.x + offset
            }
        }
    }
}
