/*
 * Subclasses receive the four digit fields from onCreate and implement onPinLockInserted to read
 * them. The fields behave like a stack, filled from the first and erased from the last.
 */
package org.wordpress.passcodelock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import me.organize.android.R;

/**
 * The 4-digit keypad screen. Each digit button fills the next empty field; once the fourth is
 * filled, onPinLockInserted is called.
 */
public abstract class AbstractPasscodeKeyboardActivity extends Activity {

    protected EditText pinCodeField1;
    protected EditText pinCodeField2;
    protected EditText pinCodeField3;
    protected EditText pinCodeField4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_passcode_keyboard);
        pinCodeField1 = (EditText) findViewById(R.id.pincode_1);
        pinCodeField2 = (EditText) findViewById(R.id.pincode_2);
        pinCodeField3 = (EditText) findViewById(R.id.pincode_3);
        pinCodeField4 = (EditText) findViewById(R.id.pincode_4);
    }

    /** Click handler of the keypad buttons (android:onClick in the layout). */
    public void onKeypadClick(View button) {
        // Order matters: digits fill the first empty field and erase clears the last filled one.
        EditText[] fields = {pinCodeField1, pinCodeField2, pinCodeField3, pinCodeField4};
        if (button.getId() == R.id.button_erase) {
            // Erase clears only the last non-empty field; with all fields empty it does nothing.
            for (int i = fields.length - 1; i >= 0; i--) {
                if (fields[i].length() > 0) {
                    fields[i].setText("");
                    return;
                }
            }
            return;
        }
        for (EditText field : fields) {
            if (field.length() == 0) {
                // The button's label is the digit typed, so every keypad button other than erase
                // must be a Button.
                field.setText(((Button) button).getText());
                // The callback fires only when the fourth field is the one just filled; with all
                // four full a press finds no empty field and is ignored, so a subclass must clear
                // the fields before another code can be entered.
                if (field == pinCodeField4) {
                    onPinLockInserted();
                }
                return;
            }
        }
    }

    protected abstract void onPinLockInserted();

    protected void showPasswordError() {
        Toast.makeText(this, R.string.passcode_wrong_passcode, Toast.LENGTH_SHORT).show();
    }
}
