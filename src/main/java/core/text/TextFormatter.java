/*
 * Capitalises the first character of a button label and leaves the rest as it is. Null, empty and
 * already-capitalised labels come back as the same object.
 */
package core.text;

/** Formats the labels of dialog buttons. */
public final class TextFormatter {

    private TextFormatter() {
    }

    /** The label with its first letter in upper case; null stays null. */
    public static CharSequence format(CharSequence label) {
        if (label == null || label.length() == 0 || Character.isUpperCase(label.charAt(0))) {
            return label;
        }
        // The result is a new String built by concatenation, so any styling spans on the original
        // label are not carried over.
        return Character.toUpperCase(label.charAt(0)) + label.subSequence(1, label.length()).toString();
    }
}
