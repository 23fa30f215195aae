/*
 * A ViewPager created from layout XML through the two-argument constructor, with no behaviour of
 * its own.
 */
package com.mivorio.dev931669.app1066522;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

// The article pager (rss_details_main)
public class WebViewPager extends ViewPager {
    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
