/*
 * A concrete content screen that pages through feed entries in a WebViewPager. For each cursor row
 * it builds an RSSContentFragment from the title, link, body text and a relative publication date.
 * Its menu choice depends on the link of the page that is current when the menu is built.
 */
package com.mivorio.dev931669.app1066522;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {
	@Override
	protected final CursorPagerAdapter createAdapter() {
		return new ClassicFragmentAdapter(this, getSupportFragmentManager());
	}

    @Override
	protected final ViewPager createViewPager() {
		return (WebViewPager) findViewById(R.id.pager);
	}

	@Override
	protected final int getMenuResId() {
		int menuResId;

		String url = "";
		Cursor cursor = pagerAdapter.getCursor();
		// Until the cursor loads, or when the current row cannot be reached, url stays "" and the
		// no-refresh menu is chosen.
		if ((cursor != null) && (viewPager != null) && cursor.moveToPosition(viewPager.getCurrentItem())) {
			url = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		}

		// The refresh menu is used only when links open in the app and the current entry has a
		// non-empty link.
		if (openLinkInApp && (url != null) && !url.equals("")) {
			menuResId = R.menu.rss_content_options_menu;
		} else {
			menuResId = R.menu.rss_content_options_menu_no_refresh;
		}

		return menuResId;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "RSS Content";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_details_main);
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public final class ClassicFragmentAdapter extends CursorPagerAdapter {
		public ClassicFragmentAdapter(Context context, FragmentManager fm) {
			super(context, fm);
		}

		@Override
		public final Fragment createFragment(Cursor cursor) {
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String content = getContentText(cursor);

			String pubDate = "";
			String pubDateString = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
			if ((pubDateString != null) && !pubDateString.equals("")) {
                Date date = DateParser.parseDate(pubDateString);
                Date deviceDate = new Date();
                // The date is shown relative to the device clock; a pubdate that will not parse
                // gives an empty string.
                pubDate = (date != null) ? DateParser.formatRelative(date, deviceDate) : "";
			}

			return RSSContentFragment.newInstance(title, link, content, pubDate, openLinkInApp);
		}
	}
}
