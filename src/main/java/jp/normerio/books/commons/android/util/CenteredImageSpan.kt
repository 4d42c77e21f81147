/*
 * An ImageSpan that keeps the line height set by the text and draws its drawable vertically
 * centred in the line.
 */
package jp.normerio.books.commons.android.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * 画像を行の高さの中央に描画するImageSpan
 */
class CenteredImageSpan(drawable: Drawable) : ImageSpan(drawable) {

    /**
     * 行の高さは文字に合わせ、画像で行を広げない
     */
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int,
                         fm: Paint.FontMetricsInt?): Int {
        // The width is the drawable's right bound; fm is never touched, so the line's ascent and
        // descent are not enlarged for the image.
        return drawable.bounds.right
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int,
                      x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val d = drawable
        val bounds = d.bounds
        canvas.save()
        // 画像の中央を行の中央に合わせる
        val transY = (top + bottom - bounds.top - bounds.bottom) / 2
        // transY puts the drawable's midpoint on the line's midpoint: with top 0, bottom 40 and
        // bounds 0..20, (40-20)/2 = 10, so the image spans 10..30 around 20. save and restore keep
        // this shift off later drawing.
        canvas.translate(x, transY.toFloat())
        d.draw(canvas)
        canvas.restore()
    }
}
