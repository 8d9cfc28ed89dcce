/*
 * isStrong applies the pass rule, getStrength builds the four-level rating on top of it, and
 * createWatcher redraws an ImageView with that rating after every edit. The checker holds no
 * state, so one instance can serve several fields.
 */
package com.jsw.utility;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import com.atomslabs.sighthd.R;

/**
 * The camera password rule and a strength meter. A password passes when it has 8 to 31
 * characters, all printable ASCII without spaces, with at least one letter and one digit. Its
 * strength: weak when it does not pass, strong when it passes and mixes three of lower case,
 * upper case, digits and symbols, otherwise medium.
 */
public class PasswordStrengthChecker {
    public static final int MIN_LENGTH = 8;
    public static final int MAX_LENGTH = 31;

    public static final int EMPTY = 0;
    public static final int WEAK = 1;
    public static final int MEDIUM = 2;
    public static final int STRONG = 3;

    /** The password passes the rule. */
    public boolean isStrong(String password) {
        // The length check comes first, so a 40-character password fails without a scan, and null
        // fails instead of throwing.
        if (password == null || password.length() < MIN_LENGTH || password.length() > MAX_LENGTH) {
            return false;
        }
        boolean letter = false;
        boolean digit = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // Anything at or below the space character, controls included, or above the tilde is
            // rejected. This rules out spaces and all non-ASCII text; for example, "pass word1"
            // fails at index 4.
            if (c <= ' ' || c > '~') {
                return false;
            }
            // Only printable ASCII gets this far, so isLetter and isDigit act as ASCII tests.
            letter |= Character.isLetter(c);
            digit |= Character.isDigit(c);
        }
        return letter && digit;
    }

    /** EMPTY, WEAK, MEDIUM or STRONG. */
    public int getStrength(String password) {
        if (password == null || password.isEmpty()) {
            return EMPTY;
        }
        if (!isStrong(password)) {
            return WEAK;
        }
        // Counts the character classes present, which is at least 2 for a passing password. For
        // example, "abc12345" gives 2 (MEDIUM) and "abC12345" gives 3 (STRONG).
        int classes = 0;
        classes += password.matches(".*[a-z].*") ? 1 : 0;
        classes += password.matches(".*[A-Z].*") ? 1 : 0;
        classes += password.matches(".*[0-9].*") ? 1 : 0;
        // Any non-alphanumeric character counts as a symbol, since spaces and non-ASCII never
        // reach this point.
        classes += password.matches(".*[^a-zA-Z0-9].*") ? 1 : 0;
        return classes >= 3 ? STRONG : MEDIUM;
    }

    /** A watcher that shows the strength of the edited text in strengthIcon (nothing while empty). */
    public TextWatcher createWatcher(Context context, ImageView strengthIcon) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole text is rated again after each change.
                switch (getStrength(s.toString())) {
                    case WEAK:
                        strengthIcon.setImageResource(R.mipmap.img_pwd_strength_weak);
                        break;
                    case MEDIUM:
                        strengthIcon.setImageResource(R.mipmap.img_pwd_strength_medium);
                        break;
                    case STRONG:
                        strengthIcon.setImageResource(R.mipmap.img_pwd_strength_strong);
                        break;
                    // EMPTY lands here and clears the icon.
                    default:
                        strengthIcon.setImageDrawable(null);
                        break;
                }
            }
        };
    }
}
