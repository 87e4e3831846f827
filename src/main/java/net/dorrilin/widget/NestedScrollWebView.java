package net.dorrilin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of a message body. It sits, at its full height, in a scrolling parent that scrolls it together with the
 * views below it, so it needs nothing beyond WebView.
 */
public class NestedScrollWebView extends WebView {

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
