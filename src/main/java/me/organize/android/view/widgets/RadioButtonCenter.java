/*
 * A radio button that draws its button drawable centred horizontally instead of at the start edge.
 * The constructor keeps the android:button drawable from the XML attributes and gives the platform
 * a transparent drawable in its place. onDraw then draws the kept drawable over the normal
 * content.
 */
package me.organize.android.view.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import me.organize.android.R;

public class RadioButtonCenter extends RadioButton {

    Drawable buttonDrawable;

    public RadioButtonCenter(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
        buttonDrawable = typedArray.getDrawable(R.styleable.CompoundButton_android_button);
        // The TypedArray is recycled once the drawable has been read.
        typedArray.recycle();
        // A transparent drawable stops the platform from also drawing the button at the start
        // edge.
        setButtonDrawable(android.R.color.transparent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (buttonDrawable != null) {
            // The state is copied on every draw so the checked and pressed looks follow the
            // button.
            buttonDrawable.setState(getDrawableState());
            final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            final int height = buttonDrawable.getIntrinsicHeight();

            int y = 0;

            // Other vertical gravities, such as TOP, leave y at 0. Example: height 60 and drawable
            // 40 with CENTER_VERTICAL give y = 10.
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height) / 2;
                    break;
            }

            final int buttonWidth = buttonDrawable.getIntrinsicWidth();
            // Example: width 100 and drawable width 32 give a left edge of 34.
            final int buttonLeft = (getWidth() - buttonWidth) / 2;
            buttonDrawable.setBounds(buttonLeft, y, buttonLeft + buttonWidth, y + height);
            buttonDrawable.draw(canvas);
        }
    }

}
