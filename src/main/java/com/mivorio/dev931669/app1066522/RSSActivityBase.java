/*
 * An abstract list screen that shows the entries of one feed channel and decides when to pull that
 * feed again. refreshFeed finds the channel row in the content provider and reads its last_update
 * stamp. It starts RssService when there is no usable stamp, when the stamp is more than five
 * minutes old, or when the user asks for a refresh. Two broadcast receivers follow the pull for
 * this feed URL: a FEED_STARTING broadcast shows the refresh indicator, and a FEED_PROCESSED
 * broadcast hides it and writes a new stamp. A non-null responseReceiver marks a pull in flight
 * and blocks further pulls. The entry loader filters by the channelId that refreshFeed sets, so
 * onCreate runs refreshFeed before initLoader.
 */
package com.mivorio.dev931669.app1066522;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity
	implements LoaderManager.LoaderCallbacks, ItemOpenListener, ItemShareListener {
	

	/**
	 * Values a subclass returns from getOpenMode; values() hands out a copy so callers cannot
	 * alter the shared array.
	 */
	public static final class LinkOpenMode {
	    protected LinkOpenMode() {}

	    public static final int INTERNAL_VIEWER = 1;
	    public static final int INTERNAL_VIEWER_IN_APP = 2;
	    public static final int EXTERNAL_BROWSER = 3;

	    private static final int[] VALUES = {INTERNAL_VIEWER, INTERNAL_VIEWER_IN_APP, EXTERNAL_BROWSER};

	    public static int[] values() {
	        return VALUES.clone();
	    }
	}

	/**
	 * Registered only while a pull started by refreshFeed is running; it ends that pull's refresh
	 * state.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			// A true STARTING extra means this feed's pull is still under way; absent or false
			// means it has finished.
			boolean showIndicator = intent.getBooleanExtra("STARTING", false);

			if (intent.getAction().equals("com.mivorio.dev931669.app1066522.intent.action.FEED_STARTING")) {
				showRefreshIndicator();
			} else if ((url != null) && url.equals(feedUrl)) {
				if (!showIndicator) {
					hideRefreshIndicator();
					// Clearing responseReceiver here reopens refreshFeed, which does nothing while
					// a receiver is held.
					unregisterResponseReceiver();

					// Store update timestamp
					String updateTimestamp = DateParser.getCurrentTimestamp();
					ContentResolver cr = getContentResolver();
					ContentValues cv = new ContentValues();
					cv.put("last_update", updateTimestamp);
					// This stamp is what a later refreshFeed(false) measures its five-minute wait
					// from.
					cr.update(RSSFeedContract.ChannelContract.CONTENT_URI, cv, "_id=?", new String[] {(channelId + "")});
				} else {
					showRefreshIndicator();
				}
			}
		}
    }

	/**
	 * Lives from onCreate/onResume to onPause and only switches the indicator on when a pull for
	 * this feed starts.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");

			if ((url != null) && url.equals(feedUrl)) {
				showRefreshIndicator();
			}
		}
    }


    private RSSStartReceiver startReceiver;
    private RSSResponseReceiver responseReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Set when the indicator is requested before the options menu exists; onCreateOptionsMenu
     * replays it.
     */
    private boolean refreshPending;

    private String feedUrl;
    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils when still -1.
     */
    int listId = -1;
	/**
	 * Stays -1 until refreshFeed reads the channel row; the loader and detail intents use whatever
	 * value it holds.
	 */
	private long channelId = -1;


	/**
	 * Does nothing when already registered, so onCreate and onResume can both call it.
	 */
	private void registerStartReceiver() {
    	if (startReceiver == null) {
    		IntentFilter startIntentFilter = new IntentFilter("com.mivorio.dev931669.app1066522.intent.action.FEED_STARTING");
			startIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new RSSStartReceiver();
			registerReceiver(startReceiver, startIntentFilter);
    	}
    }


	/**
	 * Must return a LinkOpenMode constant; any other value makes openItem do nothing.
	 */
	protected abstract int getOpenMode();

	@Override
	public final void openItem(Cursor cursor, int position) {
		// The link is read from the cursor's current row without moving it, so the caller must
		// position the cursor first.
		if (position >= 0) {
			Intent intent = null;
			String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));

			int openMode = getOpenMode();
			switch (openMode) {
				case LinkOpenMode.INTERNAL_VIEWER:
					intent = new Intent(this, getDetailActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("OPEN_LINK_IN_APP", false);
					break;
				case LinkOpenMode.INTERNAL_VIEWER_IN_APP:
					intent = new Intent(this, getDetailActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
					intent.putExtra("OPEN_LINK_IN_APP", true);
					break;
				case LinkOpenMode.EXTERNAL_BROWSER:
					try {
						// In browser mode the intent stays null, so the detail extras below are
						// skipped.
						BrowserLauncher.open(this, url);
					} catch (ActivityNotFoundException anfe) {
						Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}

			if (intent != null) {
				// POSITION and CHANNELID let the detail screen query the same channel and page to
				// the tapped entry.
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
				intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ColorUtils.getListTitle(this, listId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", getUpIntent());
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
				intent.putExtra("ThemeResourceId", getThemeResourceId());

				try {
					IntentLauncher.launch(this, intent);
				} catch (ActivityNotFoundException anfe) {
				}
			}
		}
	}

	/**
	 * Throttle example with forceRefresh false: last_update 10:00 gives a next update time of
	 * 10:05. At 10:03, 10:05.compareTo(10:03) is positive, so no pull happens. At 10:06 the result
	 * is negative, so the feed is pulled. If the current stamp fails to parse, compareResult stays
	 * -1 and the feed is pulled.
	 */
	public final void refreshFeed(boolean forceRefresh) {
    	// Skips the whole method while a pull is in flight or when there is no feed URL.
    	if ((responseReceiver == null) && (feedUrl != null) && !feedUrl.equals("")) {
    		boolean pullFeed = false;

			ContentResolver cr = getContentResolver();
			ContentValues cv = new ContentValues();

			// Insert the channel and get its id
			cv.put("title", feedUrl);
			cv.put("link", feedUrl);
			// The returned URI is used both to read the row's last_update and, through its
			// trailing id, as channelId.
			Uri uri = cr.insert(RSSFeedContract.ChannelContract.CONTENT_URI, cv);

			// The current time is formatted and parsed back through DateParser, so both sides of
			// the comparison go through the same parser.
			String updateTimestamp = DateParser.getCurrentTimestamp();
			Cursor cursor = cr.query(uri, null, null, null, null);
			if ((cursor != null) && cursor.moveToFirst()) {
				channelId = ContentUris.parseId(uri);

				// A forced refresh skips the time check and always pulls.
				if (!forceRefresh) {
					String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
					if ((lastUpdate != null) && !lastUpdate.equals("")) {
						Date lastUpdateDate = DateParser.parseDate(lastUpdate);

						if (lastUpdateDate != null) {
                            Calendar c = Calendar.getInstance();
                            c.setTime(lastUpdateDate);
							c.add(Calendar.MINUTE, 5);
							Date nextUpdateTime = c.getTime();
							Date currentDate = DateParser.parseDate(updateTimestamp);

							int compareResult = -1;
							if ((nextUpdateTime != null) && (currentDate != null)) {
								compareResult = nextUpdateTime.compareTo(currentDate);
							}
							if (compareResult < 0) {
								pullFeed = true;
							}
						} else {
							pullFeed = true;
						}
					} else {
						pullFeed = true;
					}
				} else {
					pullFeed = true;
				}

				cursor.close();
			} else if (cursor != null) {
				cursor.close();
			}

			if (pullFeed) {
                // onRefreshStart is only called for automatic pulls, not for the refresh menu
                // action.
                if (!forceRefresh) {
                    onRefreshStart();
                }

				// Register response receiver
				IntentFilter responseFilter = new IntentFilter("com.mivorio.dev931669.app1066522.intent.action.FEED_PROCESSED");
				responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
				responseReceiver = new RSSResponseReceiver();
				// The receiver is registered before the service starts, so a fast FEED_PROCESSED
				// broadcast is not missed.
				registerReceiver(responseReceiver, responseFilter);

    			// Clear last update
				ContentValues values = new ContentValues();
    			// Blanking the stamp means that if the pull is stopped before it finishes (onPause
    			// stops the service), the next refreshFeed(false) pulls again.
    			values.put("last_update", "");
    			cr.update(RSSFeedContract.ChannelContract.CONTENT_URI, values, "_id=?", new String[] {("" + channelId)});

				// Start the feed pull service
				Intent rssIntent = new Intent(this, RssService.class);
				rssIntent.putExtra("URL", feedUrl);
				rssIntent.putExtra("CHANNEL_ID", channelId);
				rssIntent.putExtra("MEDIA_SUPPORT", isMediaSupportEnabled());
				rssIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
				startService(rssIntent);
			} else {
				unregisterResponseReceiver();
			}
    	}
    }

    protected abstract String getFeedUrl();

	@Override
	public final void shareItem(Cursor cursor, int position) {
		if (position >= 0) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			String titleText = (title != null) ? title : "";
			sendIntent.putExtra(Intent.EXTRA_TEXT, (!titleText.equals("") ? (titleText + ": ") : titleText) + url);
			startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
		}
	}

	protected abstract boolean isMediaSupportEnabled();


	@Override
	protected String getActivityTitleForAnalytics() {
		return getActivityTitle();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return getActivityType();
	}

	protected abstract String getActivityType();

	protected abstract String getActivityTitle();

	protected abstract void onRefreshEnd();

	protected abstract void onRefreshStart();

	protected abstract Class<?> getDetailActivityClass();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected abstract Intent getUpIntent();

	protected abstract int getThemeResourceId();

	/**
	 * Setting the field to null is what lets refreshFeed start another pull.
	 */
	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
    }


    protected final void showRefreshIndicator() {
    	if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
    	} else {
			// Menu not created yet; show once it is
			refreshPending = true;
		}
    }


    /**
     * onRefreshEnd is called even when no refresh was showing, for example from onPause.
     */
    protected final void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
        onRefreshEnd();

		refreshPending = false;
    }

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // feedUrl must be set before refreshFeed runs, and refreshFeed sets channelId before the
        // loader below builds its query.
        feedUrl = getFeedUrl();

        if (listId == -1) {
        	listId = ColorUtils.getListId(this);
        }

        registerStartReceiver();
    	refreshFeed(false);

    	if ((feedUrl != null) && !feedUrl.equals("")) {
			LoaderManager.LoaderCallbacks<Cursor> callback = this;
			// Loader id 1 is the only id onLoadFinished acts on.
			getSupportLoaderManager().initLoader(1, null, callback);
    	}

		LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.showBannerAd(this, layout);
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

		String selection = "channel_id = ?";
		// Filters entries to the channel that refreshFeed resolved.
		selectionArgs = new String[] {Long.toString(channelId)};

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
		// Get refresh menu item
		refreshMenuItem = menu.findItem(R.id.refresh);

		// Show indicator if pending
        if (refreshPending) {
        	showRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.showBannerAd(this, layout);
	}

	@Override
    public void onDestroy() {
		super.onDestroy();
    }

	@Override
	public void onLoadFinished(Loader loader, Object newcursor) {
		Cursor items = (Cursor) newcursor;
		if (loader.getId() == 1) {
			swapCursor(items);
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
        swapCursor(null);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// The menu refresh bypasses the five-minute throttle.
				refreshFeed(true);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
    }

	@Override
    public void onPause() {
    	super.onPause();
    	// Receivers, indicator and service are all torn down here. onResume registers again and
    	// calls refreshFeed(false), which pulls again if the stopped pull left last_update blank.
    	if (startReceiver != null) {
    		unregisterReceiver(startReceiver);
    		startReceiver = null;
    	}
    	unregisterResponseReceiver();
    	hideRefreshIndicator();
    	// Cancel the feed pull service
    	stopService(new Intent(this, RssService.class));
    }

	@Override
    public void onResume() {
        super.onResume();
        registerStartReceiver();
        refreshFeed(false);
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
