/*
 * Builds an AlertDialog around a layout resource and shows it before returning.
 */
package core.device.util;

import android.app.AlertDialog;
import android.content.Context;

/** Dialogs whose whole content is one layout. */
public final class DialogFactory {

    private DialogFactory() {
    }

    /** Shows a dialog with the layout as its content and returns it, so its views can be looked up at once. */
    public static AlertDialog create(Context context, int layoutRes) {
        AlertDialog dialog = new AlertDialog.Builder(context).setView(layoutRes).create();
        // The content view is installed when the dialog is shown, which is why show comes before
        // returning.
        dialog.show();
        return dialog;
    }
}
