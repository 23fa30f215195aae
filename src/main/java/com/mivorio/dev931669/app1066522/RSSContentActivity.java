/*
 * An abstract pager screen that shows one channel's entries page by page. It is driven by the
 * extras that the list screen's openItem puts on its intent. The subclass supplies the pager, the
 * adapter and the menu resource. Loader id 1 queries the channel's entries, swaps the cursor into
 * the adapter and jumps to the stored position. onPageSelected keeps that position current so that
 * a reload stays on the page the user is viewing.
 */
package com.mivorio.dev931669.app1066522;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity
	implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
	protected CursorPagerAdapter pagerAdapter;
	protected ViewPager viewPager;

	String feedTitle = "";
	boolean openLinkInApp = false;

	int pageIndex = -1;
	private long channelId = 0;
    private int position = -1;
    private boolean suppressAdMob;
    private boolean suppressAds;
    private Intent upIntent;
    private boolean onlyShowItemsInFeed = false;

    /**
     * Falls back from content to description to summary; a null or empty content with a
     * description "abc" returns "abc", and all three empty or null returns "".
     */
    protected static String getContentText(Cursor cursor) {
		String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
		if ((content == null) || content.equals("")) {
			content = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		}
		if ((content == null) || content.equals("")) {
			content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
			if (content == null) {
				content = "";
			}
		}

		return content;
	}

	protected abstract CursorPagerAdapter createAdapter();

	@Override
	public final void onPageSelected(int page) { position = page; }

	@Override
	public final void onPageScrolled(int page, float positionOffset) { }

	@Override
	public final void onPageScrollStateChanged(int state) { }

	protected abstract ViewPager createViewPager();

	protected abstract int getMenuResId();

	@Override
	protected String getActivityTitleForAnalytics() {
		return feedTitle;
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) { }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// With extras present, missing keys default to position 0 and channelId -1; without
			// extras the fields keep -1 and 0.
			position = extras.getInt("POSITION", 0);
			channelId = extras.getLong("CHANNELID", -1);
			feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
		}

		if (feedTitle == null) {
			feedTitle = "";
		}

        setToolbarTitle(feedTitle);

		viewPager = createViewPager();
		// Keeps two pages on each side of the current page alive.
		viewPager.setOffscreenPageLimit(2);

		pagerAdapter = createAdapter();
		viewPager.setAdapter(pagerAdapter);

		viewPager.setOnPageChangeListener(this);

		// Initialize loader
		LoaderManager.LoaderCallbacks<Cursor> callback = this;
		// The adapter must already be attached, since onLoadFinished swaps the cursor into it.
		getSupportLoaderManager().initLoader(1, null, callback);

		if (!suppressAds) {
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
			AdHelper.showBannerAd(this, layout, AdConfig.AdPlacement.DEFAULT, suppressAdMob);
		}
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = {
			"_id",
			"title",
			"summary",
			"description",
			"content",
			"link",
			"media_link",
			"pubdate",
			"_data",
			"thumb"
		};

		String[] selectionArgs = null;

		String channelId = Long.toString(this.channelId);
		String selection = "channel_id = ?";
		selectionArgs = new String[] {channelId};

		// When set, the query is limited to entries whose last_update is at or after the refresh
		// stamp stored under this channel id in the preferences; with no stored stamp all of the
		// channel's entries are shown.
		if (onlyShowItemsInFeed) {
			SharedPreferences sp = getSharedPreferences("com.mivorio.dev931669.app1066522.RssRefreshDates", MODE_PRIVATE);
			String lastUpdateTimestamp = null;
			if (sp != null) {
				lastUpdateTimestamp = sp.getString(channelId, null);
			}

			if (lastUpdateTimestamp != null) {
				selection += " AND last_update >= ?";
				selectionArgs = new String[] {channelId, lastUpdateTimestamp};
			}
		}

		android.support.v4.content.CursorLoader cl = new android.support.v4.content.CursorLoader(
		        this,
		        RSSFeedContract.EntryContract.CONTENT_URI,
		        projection,
				selection,
		        selectionArgs,
		        null);

		return cl;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // getMenuResId runs only when the menu is built, so its choice reflects the page that was
        // current at that moment.
        getMenuInflater().inflate(getMenuResId(), menu);

        // Add share menu item
        MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
        }

        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        if (!suppressAds) {
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
			AdHelper.showBannerAd(this, layout, AdConfig.AdPlacement.DEFAULT, suppressAdMob);
		}
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
    }

	@Override
	public void onLoadFinished(Loader loader, Object newcursor) {
		Cursor items = (Cursor) newcursor;

		if (loader.getId() == 1) {
			if (pagerAdapter != null) {
				pagerAdapter.swapCursor(items);
			}

			if (viewPager != null) {
				// Runs after every load, restoring the stored page without animation.
				viewPager.setCurrentItem(position, false);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
    	pagerAdapter.swapCursor(null);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// An up intent passed in the extras takes priority over default up handling.
				if (upIntent != null) {
					IntentLauncher.launch(this, upIntent);
					return true;
				}
				return super.onOptionsItemSelected(item);
			case R.id.share:
				int pos = viewPager.getCurrentItem();

				Intent sendIntent = null;
				Cursor cursor = pagerAdapter.getCursor();
				// Builds the same "title: link" text as the list screen but sends it without a
				// chooser; with no rows nothing is sent.
				if ((pos >= 0) && (cursor != null) && (cursor.getCount() > 0)) {
					cursor.moveToPosition(pos);

					String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
					String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));

					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					String titleText = (title != null) ? title : "";
					sendIntent.putExtra(Intent.EXTRA_TEXT, (!titleText.equals("") ? (titleText + ": ") : titleText) + url);
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
    }

	@Override
    public void onPause() {
    	super.onPause();
    }

	@Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
