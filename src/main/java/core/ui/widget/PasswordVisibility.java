/*
 * Switches an EditText between plain and masked display and sets the matching eye icon on its
 * toggle ImageView in the same call, so callers always flip both together.
 */
package core.ui.widget;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

import com.atomslabs.sighthd.R;

/** Shows or masks a password field, with the matching icon on its toggle. */
public final class PasswordVisibility {

    private PasswordVisibility() {
    }

    /** visible: plain text and the "hide" icon; otherwise masked and the "show" icon. The cursor stays at the end. */
    public static void toggle(Context context, boolean visible, EditText input, ImageView toggleIcon) {
        input.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
        // Places the cursor after the last character so that typing continues at the end after the
        // switch.
        input.setSelection(input.getText().length());
        toggleIcon.setImageResource(visible ? R.mipmap.img_n_hide_setup : R.mipmap.img_n_show_setup);
    }
}
