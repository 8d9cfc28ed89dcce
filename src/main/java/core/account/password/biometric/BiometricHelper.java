/*
 * Wraps the platform BiometricPrompt behind a small callback interface. isAvailable tells whether
 * a prompt can be offered, and authenticate shows the prompt and maps its outcome onto one of five
 * callbacks. Below API 29 there is no prompt, and authenticate goes straight to the PIN fallback.
 * Each getInstance gives a new helper bound to one activity, with no other state.
 */
package core.account.password.biometric;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.atomslabs.sighthd.R;

import java.util.concurrent.Executor;

/**
 * The unlock by fingerprint or face, through the platform's BiometricPrompt (Android 10 and
 * later): the prompt's button falls back to the PIN.
 */
public class BiometricHelper {

    /** The outcome of authenticate, on the main thread. */
    public interface Callback {
        /** Too many attempts were not recognised: the sensor is locked. */
        void onFailed();

        void onSucceeded();

        /** The user closed the prompt. */
        void onCancel();

        /** The user chose the PIN instead. */
        void onFallback();

        /** Any other error of the prompt. */
        void onError(int errorCode, String errString);
    }

    private final Activity activity;

    private BiometricHelper(Activity activity) {
        this.activity = activity;
    }

    /** A helper for this activity. */
    public static BiometricHelper getInstance(Activity activity) {
        // Not a singleton: each call makes a new helper that holds only the activity.
        return new BiometricHelper(activity);
    }

    /** The phone has a biometric sensor with something enrolled. */
    public boolean isAvailable() {
        // BiometricManager.canAuthenticate() without arguments exists from API 29 on, hence the
        // version test; older phones always get false.
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        BiometricManager manager = (BiometricManager) activity.getSystemService(Context.BIOMETRIC_SERVICE);
        // Only BIOMETRIC_SUCCESS counts. Missing hardware, nothing enrolled and unavailable
        // hardware all give false.
        return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** Shows the prompt; the result goes to the callback. */
    public void authenticate(final Callback callback) {
        if (Build.VERSION.SDK_INT < 29) {
            callback.onFallback();
            return;
        }
        // Every callback, the negative button's included, runs on the main thread through the
        // activity's main executor.
        Executor executor = activity.getMainExecutor();
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.biometric))
                .setDescription(activity.getString(R.string.biometric_prompt_description))
                .setNegativeButton(activity.getString(R.string.biometric_use_pin), executor,
                        (dialog, which) -> callback.onFallback())
                .build();
        // The CancellationSignal is not kept, so nothing here cancels the prompt. It ends through
        // the user, a success or an error.
        prompt.authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onSucceeded();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Each error leads to at most one callback. A cancel by the user or the system
                // goes to onCancel, a lockout to onFailed, and the rest to onError with a non-null
                // message.
                switch (errorCode) {
                    case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                    case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
                        callback.onCancel();
                        break;
                    case BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON:
                        // the button's own listener has fallen back already
                        break;
                    case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
                    case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
                        callback.onFailed();
                        break;
                    default:
                        callback.onError(errorCode, errString == null ? "" : errString.toString());
                        break;
                }
            }

            // onAuthenticationFailed (one attempt not recognised): the prompt itself says so and
            // lets the user try again
        });
    }
}
