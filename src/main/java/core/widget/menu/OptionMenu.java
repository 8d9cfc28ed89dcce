/*
 * Builds a dropdown menu on a PopupWindow. Items are collected with addItem, and show inflates the
 * menu layout with one row per item. A row tap dismisses the popup and then reports the menu id
 * and item id to the Listener. Each row's tag holds its OptionMenuItem, which highlightItem reads
 * back to mark one row. The list and popup fields are replaced on every show, so addItem and
 * highlightItem act on the rows of the latest show.
 */
package core.widget.menu;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.atomslabs.sighthd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu below a view: one row per item (icon and title), in the order added. A tap on a row
 * closes the menu and tells the listener the item's id.
 */
public class OptionMenu {

    public interface Listener {
        /**
         * menuId is the id given to the constructor, so one listener can tell several menus apart.
         * itemId is the id of the tapped OptionMenuItem.
         */
        void onItemClick(OptionMenu menu, int menuId, int itemId);
    }

    public interface DismissListener {
        void onDismiss();
    }

    private final Activity activity;
    private final int menuId;
    /**
     * Kept in insertion order, which is the row order. Duplicates are allowed, and each one gets
     * its own row.
     */
    private final List<OptionMenuItem> items = new ArrayList<>();
    private Listener listener;
    private DismissListener dismissListener;
    private PopupWindow popup;
    private LinearLayout list;

    /** An empty menu; menuId is given back to the listener. */
    public OptionMenu(Activity activity, int menuId) {
        this.activity = activity;
        this.menuId = menuId;
    }

    public void addItem(OptionMenuItem item) {
        items.add(item);
        // An item added while the menu is open gets its row at once. While the menu is closed, the
        // item only waits in the list until the next show.
        if (popup != null && popup.isShowing()) {
            list.addView(createRow(item));
        }
    }

    public boolean contains(OptionMenuItem item) {
        // OptionMenuItem does not override equals, so this compares identity. A new item with the
        // same id is not contained.
        return items.contains(item);
    }

    public void setOnItemClickListener(Listener listener) {
        this.listener = listener;
    }

    public void setOnDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    /** Opens the menu below the anchor. */
    public void show(View anchor) {
        // The rows are rebuilt from items each time, so the menu can be shown again after a
        // dismiss.
        View content = LayoutInflater.from(activity).inflate(R.layout.option_menu, null);
        list = content.findViewById(R.id.option_menu_list);
        for (OptionMenuItem item : items) {
            list.addView(createRow(item));
        }
        // The final true makes the popup focusable, so it takes key events such as back.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The background drawable together with setOutsideTouchable lets a touch outside the popup
        // dismiss it.
        popup.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, R.color.option_menu_background)));
        popup.setOutsideTouchable(true);
        // Runs for every dismissal, whether it comes from a row tap, an outside touch or back.
        popup.setOnDismissListener(() -> {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        });
        popup.showAsDropDown(anchor);
    }

    /** Marks the row of the item with this id (the others unmarked); the menu must be open. */
    public void highlightItem(int itemId) {
        // Before the first show there are no rows, so the call does nothing.
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // createRow sets every row's tag to its item, so the cast holds for every child.
            boolean marked = ((OptionMenuItem) row.getTag()).getId() == itemId;
            row.setBackgroundColor(ContextCompat.getColor(activity,
                    marked ? R.color.option_menu_highlight : android.R.color.transparent));
        }
    }

    private void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    private View createRow(OptionMenuItem item) {
        // Inflated with list as the parent but not attached to it, so the row gets the list's
        // layout params. The caller adds the row itself.
        View row = LayoutInflater.from(activity).inflate(R.layout.option_menu_item, list, false);
        ((ImageView) row.findViewById(R.id.option_menu_icon)).setImageDrawable(item.getIcon());
        ((TextView) row.findViewById(R.id.option_menu_title)).setText(item.getTitle());
        row.setTag(item);
        row.setOnClickListener(v -> {
            // Dismisses before calling the listener, so the listener can open another menu or
            // dialog while this popup is already closing.
            dismiss();
            if (listener != null) {
                listener.onItemClick(this, menuId, item.getId());
            }
        });
        return row;
    }
}
