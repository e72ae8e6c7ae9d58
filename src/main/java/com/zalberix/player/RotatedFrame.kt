package com.zalberix.player

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.zalberix.player.data.ScreenOrientation

/**
 * Lays out a single child at the size that fits the requested [degrees] (width and height swapped
 * when the orientation swaps axes), centres it in this frame and rotates it about its centre.
 */
class RotatedFrame @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    var degrees: Int = 0
        set(value) {
            // Setting the same value again skips a needless layout pass.
            if (field == value) return
            field = value
            requestLayout()
            // Re-measures and lays out at once at the current size so the new rotation shows
            // immediately. This is skipped before the first layout, when the size is still zero.
            if (width > 0 && height > 0) {
                measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
                )
                layout(left, top, right, bottom)
            }
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availW = MeasureSpec.getSize(widthMeasureSpec)
        val availH = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(availW, availH)
        val child = getChildAt(0) ?: return
        val swapped = ScreenOrientation.swapsAxes(degrees)
        // For example, a 1920x1080 frame at 90 degrees measures the child at 1080x1920.
        val childW = if (swapped) availH else availW
        val childH = if (swapped) availW else availH
        child.measure(
            MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(childH, MeasureSpec.EXACTLY),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val child = getChildAt(0) ?: return
        // Offsets go negative on the axis where the child is larger: (1920-1080)/2 = 420 and
        // (1080-1920)/2 = -420.
        val left = (r - l - child.measuredWidth) / 2
        val top = (b - t - child.measuredHeight) / 2
        child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        // Rotate the centred child about its own centre.
        child.pivotX = child.measuredWidth / 2f
        child.pivotY = child.measuredHeight / 2f
        // Rotation is applied when drawing, so the layout bounds stay the unrotated rectangle.
        child.rotation = degrees.toFloat()
    }
}
