/*
 * Extends WebView to tell a ScrollListener about scroll changes, over-scrolls and reaching the
 * bottom of the page. Two paths lead to onScrolledToBottom: each scroll change that ends at the
 * bottom, and a check posted after the page finishes loading, for pages too short to scroll. The
 * listener field is read at each event, so it may be set before or after loading starts.
 */
package core.device.support;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView for the terms page that reports when its end is in view: after a scroll to the bottom,
 * or at once when the loaded page fits in the view.
 */
public class GdprWebView extends WebView {

    /** Scroll events of the page. */
    public interface ScrollListener {
        /** The end of the page is in view. */
        void onScrolledToBottom(int l, int t, int oldl, int oldt);

        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onOverScrolled(int l, int t, int oldl, int oldt, float scale);
    }

    private ScrollListener listener;

    public GdprWebView(Context context) {
        super(context);
        // Setting this client replaces any earlier WebViewClient; a client set later by a caller
        // would drop the load-end check.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // a page shorter than the view cannot be scrolled: its end is in view already
                post(() -> {
                    if (isAtBottom() && listener != null) {
                        listener.onScrolledToBottom(getScrollX(), getScrollY(), getScrollX(), getScrollY());
                    }
                });
            }
        });
    }

    public void setOnScrollChangeListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null) {
            return;
        }
        listener.onScrollChanged(l, t, oldl, oldt);
        // Fires on every scroll event that ends at the bottom, so a listener can receive it many
        // times.
        if (isAtBottom()) {
            listener.onScrolledToBottom(l, t, oldl, oldt);
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Read before super, which may move the scroll position, so the listener gets the position
        // from before the over-scroll.
        int oldX = getScrollX();
        int oldY = getScrollY();
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (listener != null) {
            listener.onOverScrolled(scrollX, scrollY, oldX, oldY, getScale());
        }
    }

    /** The bottom of the content is within the view (1 px tolerance). */
    private boolean isAtBottom() {
        // getContentHeight is unscaled, so it is multiplied by the zoom: content 1000 at scale 2
        // is 2000 px, and an 800 px view scrolled to 1200 leaves a gap of 0, which counts as the
        // bottom.
        return getContentHeight() * getScale() - (getHeight() + getScrollY()) <= 1;
    }
}
