/*
 * A WebView with nothing added; the two-argument constructor lets layouts inflate it.
 */
package com.mivorio.dev931669.app1066522;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// The article page's web view (rss_details_fragment)
public class ExtendedWebView extends WebView {
    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
