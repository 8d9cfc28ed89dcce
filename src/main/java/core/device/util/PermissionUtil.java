/*
 * Turns ContextCompat.checkSelfPermission into a yes or no answer.
 */
package core.device.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/** Permission checks. */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /** The app holds the permission. */
    public static boolean hasPermission(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED counts as false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
