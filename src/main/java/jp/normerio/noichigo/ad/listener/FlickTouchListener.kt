/*
 * Turns raw touches into slide or tap callbacks. ACTION_DOWN stores the start point, and ACTION_UP
 * measures the move along its larger axis. checkThreshold then decides between a tap and a slide.
 * Callbacks go to a supplied FlickTouchIf, or to this object's empty overrides when none is given.
 */
package jp.normerio.noichigo.ad.listener

import android.view.MotionEvent
import android.view.View

/**
 * 引数
 *      FlickTouchIf
 * 生成
 *      OnTouchListener
 */
open class FlickTouchListener : View.OnTouchListener, FlickTouchIf {
    private var callback: FlickTouchIf? = null
    private var startTouchX: Float = 0.toFloat()
    private var startTouchY: Float = 0.toFloat()
    private var nowTouchedX: Float = 0.toFloat()
    private var nowTouchedY: Float = 0.toFloat()
    /**
     * Minimum move along an axis, in event coordinates, for a slide; shorter moves are taps.
     */
    private var xthreshold = 120f
    private var ythreshold = 120f
    /**
     * Reset on every ACTION_DOWN and cleared by ACTION_CANCEL or ACTION_OUTSIDE; only while it
     * holds can checkThreshold report a tap.
     */
    private var validTap: Boolean = false

    constructor() {
        this.callback = this
        validTap = true
    }

    constructor(callback: FlickTouchIf?) {
        if (callback == null) {
            this.callback = this
        } else {
            this.callback = callback
        }
        validTap = true
    }

    constructor(callback: FlickTouchIf?, threshold: Float) {
        if (callback == null) {
            this.callback = this
        } else {
            this.callback = callback
        }
        xthreshold = threshold
        ythreshold = threshold
        validTap = true
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startTouchX = event.x
                startTouchY = event.y
                validTap = true
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> validTap = false

            MotionEvent.ACTION_UP -> {
                nowTouchedX = event.x
                nowTouchedY = event.y

                val yDist = Math.abs(startTouchY - nowTouchedY)
                val xDist = Math.abs(startTouchX - nowTouchedX)

                // Ties go to the horizontal branch. Example: from (0,0) to (30,150), yDist 150
                // beats xDist 30 and reaches 120, and the Y value grew, so onDownerSlide fires.
                if (yDist > xDist) {
                    if (!checkThreshold(v, yDist, ythreshold)) return true
                    if (startTouchY > nowTouchedY) {
                        callback!!.onUpperSlide(v)
                    } else {
                        callback!!.onDownerSlide(v)
                    }
                } else {
                    if (!checkThreshold(v, xDist, xthreshold)) return true
                    if (startTouchX > nowTouchedX) {
                        callback!!.onLeftSlide(v)
                    } else {
                        callback!!.onRightSlide(v)
                    }
                }
            }
        }
        // Returning true for every action, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this listener.
        return true
    }

    /**
     * Returning false after onTapped tells onTouch to skip the slide callbacks.
     */
    private fun checkThreshold(v: View, dist: Float, threshold: Float): Boolean {
        if (dist < threshold && validTap) {
            callback!!.onTapped(v)
            return false
        }
        return true
    }

    override fun onLeftSlide(v: View) {}

    override fun onRightSlide(v: View) {}

    override fun onUpperSlide(v: View) {}

    override fun onDownerSlide(v: View) {}

    override fun onTapped(v: View) {}
}
