/*
 * A slider view that turns the touch position along one axis into an integer progress. It clamps
 * that value to min..max and tells a listener only when the value actually changes.
 */
package com.aldenor.orpheodroidui.stop.juxtapose

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.math.MathUtils

class JuxtaposeSliderView : View {

    enum class Orientation {
        Horizontal,
        Vertical,
    }


    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :super(context, attrs, defStyleAttr)


    /**
     * min and max keep each other ordered: min is capped at max and max is raised to min, so the
     * clamp in progress gets a valid range.
     */
    var min: Int = 0
        set(value) { field = if(value > max) max else value }
    var max: Int = 100
        set(value) { field = if(value < min) min else value }
    var progress: Int = min
        set(value) {
            val progressValue = MathUtils.clamp(value, min, max)
            if(progressValue != field) {
                field = progressValue
                onProgressChangeListener?.invoke(progressValue)
            }
        }
    var orientation: Orientation = Orientation.Horizontal

    var onProgressChangeListener: ((Int) -> Unit)? = null


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val dim = if(orientation == Orientation.Horizontal) width else height
        val pos = if(orientation == Orientation.Horizontal) event?.x ?: 0f else event?.y ?: 0f

        // The position becomes a percentage of the view's size. For example, x 100 on a 400 px
        // wide view gives 25, and a touch past the edge gives over 100, which the setter clamps.
        progress = ((pos / dim) * 100).toInt()

        return true
    }
}
