/*
 * Checks that the radio button in the archive layout, once checked and drawn, shows the
 * tab-selected drawable taken from its state list.
 */
package me.organize.android.view.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.organize.android.R;

@RunWith(RobolectricTestRunner.class)
public class RadioButtonCenterTest {
    @Test
    public void drawsTheButtonDrawableOfTheLayout() {
        Context context = RuntimeEnvironment.getApplication();
        RadioButtonCenter button = (RadioButtonCenter) LayoutInflater.from(context).inflate(R.layout.archive_fragment, null)
                .findViewById(R.id.typeRadioButton);
        // Checking the button selects the checked state in the button's drawable.
        button.setChecked(true);
        // Drawing onto a 100x48 bitmap runs the button's own draw code before its current drawable
        // is inspected.
        button.draw(new Canvas(Bitmap.createBitmap(100, 48, Bitmap.Config.ARGB_8888)));
        assertEquals(R.drawable.tab_selected_talledex, shadowOf(button.buttonDrawable.getCurrent()).getCreatedFromResId());
    }
}
