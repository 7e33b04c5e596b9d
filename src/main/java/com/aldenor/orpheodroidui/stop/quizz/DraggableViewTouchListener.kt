/*
 * A touch listener that turns a mostly vertical drag into start, drag and drop callbacks and
 * leaves mostly horizontal motion unconsumed. The direction is decided against the down position
 * on the first move, isDragging keeps the start callback to one per gesture, and up or cancel ends
 * the gesture.
 */
package com.aldenor.orpheodroidui.stop.quizz

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class DraggableViewTouchListener: View.OnTouchListener {


    var onStartDragListener: ((view: View) -> Unit)? = null
    var onDragListener: ((view: View, event: MotionEvent) -> Unit)? = null
    var onDropListener: ((view: View, event: MotionEvent) -> Unit)? = null


    private var isDragging: Boolean = false
    private var downPosition: PointF = PointF(0f, 0f)


    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when(event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates do not change when the dragged view itself moves.
                downPosition = PointF(event.rawX, event.rawY)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (!isDragging) {
                    val dx = abs(downPosition.x - event.rawX)
                    val dy = abs(downPosition.y - event.rawY)

                    // For example, down at (100,100) and a move to (130,110) give dx 30 > dy 10,
                    // so the move is refused and the next move is checked again; a tie starts the
                    // drag.
                    if (dx > dy) {
                        return false
                    }

                    onStartDragListener?.invoke(view)
                    isDragging = true
                }

                onDragListener?.invoke(view, event)
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Reset so the next gesture goes through the direction check again, also when a
                // parent takes the gesture over and cancels it.
                isDragging = false
                onDropListener?.invoke(view, event)
                return true
            }
        }

        return false
    }
}
