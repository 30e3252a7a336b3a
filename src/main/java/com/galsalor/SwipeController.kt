/*
 * Turns horizontal swipes on RecyclerView rows into leftSwipe and rightSwipe callbacks without
 * ever completing the swipe. While a swipe is drawn, onChildDraw reinstalls a touch listener that
 * holds the latest dX and dY. On release, that listener picks a side, calls the SwipeLayoutDetail
 * and sets swipeBack, which convertToAbsoluteDirection then consumes so ItemTouchHelper sees no
 * swipe direction.
 */
package com.galsalor

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.MotionEvent
import kotlin.math.abs

@Suppress("OverridingDeprecatedMember")
class SwipeController(private var layoutAction: SwipeLayoutDetail) : ItemTouchHelper.Callback() {

    /**
     * Set on each release by the touch listener and cleared by the next convertToAbsoluteDirection
     * call, so only one release is cancelled per set.
     */
    private var swipeBack: Boolean = false
    /**
     * Kept across touch events and reset to GONE only after a callback fires.
     */
    private var layoutShowedState = LayoutState.GONE
    /**
     * Compared directly with dX in pixels: below -50 counts as a left swipe, above 40 as a right
     * swipe.
     */
    private val layoutWidthLeft = 50
    private val layoutWidthRight = 40

    enum class LayoutState {
        GONE,
        LEFT_VISIBLE,
        RIGHT_VISIBLE
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return makeMovementFlags(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
    }

    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        if (swipeBack) {
            swipeBack = false
            return 0
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection)
    }

    /**
     * super is not called, so the row view is never moved by the default drawing; only the touch
     * listener is refreshed.
     */
    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            setTouchListener(recyclerView, viewHolder, dX, dY, isCurrentlyActive)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchListener(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, isCurrentlyActive: Boolean) {
        // Replaces the previous listener on every frame, and returning false leaves the event to
        // RecyclerView. Example: a release at dX=-60, dY=0 sets RIGHT_VISIBLE and calls leftSwipe,
        // while dX=30 passes neither threshold and leaves the state as it was.
        recyclerView.setOnTouchListener { view, event ->
            swipeBack = event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP
            val isHorizontal = abs(dX) > abs(dY)
            if (swipeBack) {
                if (dX < -layoutWidthLeft && isHorizontal) {
                    layoutShowedState = LayoutState.RIGHT_VISIBLE
                } else if (dX > layoutWidthRight && isHorizontal) {
                    layoutShowedState = LayoutState.LEFT_VISIBLE
                }
                // Callbacks fire only when dY is exactly 0, and adapterPosition may be
                // RecyclerView.NO_POSITION.
                if (layoutShowedState == LayoutState.RIGHT_VISIBLE && dY == 0f) {
                    setItemsClickable(recyclerView, isCurrentlyActive)
                    layoutAction.leftSwipe(viewHolder.adapterPosition)
                    layoutShowedState = LayoutState.GONE
                } else if (layoutShowedState == LayoutState.LEFT_VISIBLE && dY == 0f) {
                    setItemsClickable(recyclerView, isCurrentlyActive)
                    layoutAction.rightSwipe(viewHolder.adapterPosition)
                    layoutShowedState = LayoutState.GONE
                }
            }
            false
        }
    }

    /**
     * Applies to every attached child, not just the swiped row, using the isCurrentlyActive value
     * captured when the listener was made.
     */
    private fun setItemsClickable(recyclerView: RecyclerView, isCurrentlyActive: Boolean) {
        for (i in 0 until recyclerView.childCount) {
            recyclerView.getChildAt(i)
                    .isClickable = isCurrentlyActive
        }
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    /**
     * Both methods have empty defaults, so an implementer overrides only the side it handles.
     */
    interface SwipeLayoutDetail {
        fun leftSwipe(position: Int) {}
        fun rightSwipe(position: Int) {}
    }
}
