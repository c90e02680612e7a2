/*
 * Places children left to right and wraps to a new line when the next child, with its margins and
 * the right padding, would pass the available width. onMeasure runs this wrapping pass against the
 * width spec to find the total height. onLayout repeats it against the real bounds to position
 * each child. The two loops must stay in step, or children land outside the measured height. GONE
 * children take no space, and margins count only when a child's layout params are
 * MarginLayoutParams.
 */
package me.organize.android.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class HorizontalFlowLayout extends RelativeLayout {

    // Constructors

    public HorizontalFlowLayout(Context context) {
        super(context);
    }

    public HorizontalFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ViewGroup Methods

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Estimate the position of each child in the ViewGroup
        int mTop = getPaddingTop();
        int mLeft = getPaddingLeft();
        int currentLineHeight = 0;

        // Iterate over each child
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            // Ignore GONE views
            if (view.getVisibility() == View.GONE) {
                continue;
            }

            int childWidth = view.getMeasuredWidth();
            int childHeight = view.getMeasuredHeight();

            // Find margin for view
            int leftMargin = 0, rightMargin = 0, topMargin = 0, bottomMargin = 0;
            if (view.getLayoutParams() != null) {
                if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    leftMargin = layoutParams.leftMargin;
                    rightMargin = layoutParams.rightMargin;
                    topMargin = layoutParams.topMargin;
                    bottomMargin = layoutParams.bottomMargin;
                }
            }

            // The available width is r - l, and left padding is already in mLeft. Example: width
            // 300, side paddings 10, mLeft 200, child 80 with 5 px side margins gives
            // 5+200+80+5+10 = 300, which is not over 300, so it stays on the line. A first child
            // that is too wide only resets mLeft and adds 0 to mTop, so no empty line appears. An
            // item wider than the row still overflows.
            if (leftMargin + mLeft + childWidth + rightMargin + getPaddingRight() > r - l) {

                // Start a new line
                mLeft = getPaddingLeft();
                // Moves down by the tallest item of the finished line, vertical margins included,
                // and the new line starts at this child's height.
                mTop += currentLineHeight;
                currentLineHeight = (childHeight + topMargin + bottomMargin);
            } else {

                // Continue on current line
                currentLineHeight = Math.max(currentLineHeight, topMargin + childHeight + bottomMargin);
            }

            // Each child is placed at its measured size, offset by its left and top margins, with
            // no stretching.
            view.layout(mLeft + leftMargin, mTop + topMargin, mLeft + leftMargin + childWidth,
                    mTop + topMargin + childHeight);

            mLeft += leftMargin + childWidth + rightMargin;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super measures the children by RelativeLayout rules, so the measured sizes read below
        // are valid; its own result is replaced at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width is always the spec size, whatever the spec mode.
        int wMax = View.MeasureSpec.getSize(widthMeasureSpec);
        int hMax = View.MeasureSpec.getSize(heightMeasureSpec);

        int mTop = getPaddingTop();
        int mLeft = getPaddingLeft();
        int currentLineHeight = 0;

        // Iterate over each child to compute the height of the wrapped lines
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);

            // Ignore GONE views
            if (view.getVisibility() == View.GONE) {
                continue;
            }

            int childWidth = view.getMeasuredWidth();
            int childHeight = view.getMeasuredHeight();

            // Find margin for view
            int leftMargin = 0, rightMargin = 0, topMargin = 0, bottomMargin = 0;
            if (view.getLayoutParams() != null) {
                if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    leftMargin = layoutParams.leftMargin;
                    rightMargin = layoutParams.rightMargin;
                    topMargin = layoutParams.topMargin;
                    bottomMargin = layoutParams.bottomMargin;
                }
            }

            // Same wrap test as in onLayout, but against the spec width rather than the final
            // bounds.
            if (leftMargin + mLeft + childWidth + rightMargin + getPaddingRight() > wMax) {

                // Start a new line
                mLeft = getPaddingLeft();
                mTop += currentLineHeight;
                currentLineHeight = (topMargin + childHeight + bottomMargin);
            } else {

                // Continue on current line
                currentLineHeight = Math.max(currentLineHeight, topMargin + childHeight + bottomMargin);
            }

            mLeft += leftMargin + childWidth + rightMargin;
        }

        // Reach the end, estimate height from top and current line
        int computedHeight = mTop + currentLineHeight + getPaddingBottom();

        // EXACTLY keeps the spec height, UNSPECIFIED takes the computed height, and AT_MOST takes
        // the computed height capped at the limit.
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            hMax = computedHeight;
        } else if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.AT_MOST) {
            if (computedHeight < hMax) {
                hMax = computedHeight;
            }
        }

        setMeasuredDimension(wMax, hMax);
    }

}
