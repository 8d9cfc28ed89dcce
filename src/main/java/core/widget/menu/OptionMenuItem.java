/*
 * An immutable value of id, title and icon. OptionMenu turns it into one row and reports it back
 * by id when the row is tapped. It defines no equals, so two items compare by identity.
 */
package core.widget.menu;

import android.graphics.drawable.Drawable;

/** One row of an OptionMenu: its id (given to the listener), title and icon. */
public class OptionMenuItem {
    private final int id;
    private final String title;
    private final Drawable icon;

    public OptionMenuItem(int id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
