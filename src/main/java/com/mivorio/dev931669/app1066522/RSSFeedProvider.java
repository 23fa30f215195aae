/*
 * Stores RSS channels and their news entries in a SQLite database and exposes them through content
 * URIs for all channels, one channel, all entries, one entry and one channel's entry list. A
 * UriMatcher turns each URI into a code, and query, insert, update, delete, getType and openFile
 * each switch on that code; an unmatched code throws IllegalArgumentException. The nested
 * DatabaseHelper creates and upgrades both tables. Each time it is constructed, it also trims
 * channels with many entries and deletes the files of the trimmed rows. Inserts fill in default
 * values and avoid duplicates: an existing channel is found by title and link, and an existing
 * entry by guid or by title, thumbnail and publish date, so the old row is returned or rewritten
 * instead of a new one being added. Entry thumbnail paths are built in one static directory shared
 * by the helper and the insert code.
 */
package com.mivorio.dev931669.app1066522;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Public API for RSSFeeds.  This class provides access to the RSSFeed database.
 * This app uses this API to update the RSSFeed database, and clients will primarily use
 * this to query the RSSFeed database.
 *
 * API structure:
 * RSSFeedProvider (this class)
 *   |->Channels (RSSFeed information)
 *   ------|->Entries (news entries for a RSSFeed)
 */
public class RSSFeedProvider extends SQLiteContentProvider {
	/**
	 * The authority shared by every URI pattern below; a URI with any other authority matches
	 * nothing and takes the default branches.
	 */
	private static final String AUTHORITY = "com.mivorio.dev931669.app1066522.provider.RSSFeed";
    
    // Define URIs used by this ContentProvider
    
    // - Channels
    private static final int URI_CHANNELS = 1;
    private static final int URI_CHANNEL_ID = 2;
    
    // - Entries
    private static final int URI_ENTRIES = 3;
    private static final int URI_ENTRY_ID = 4;

    // - Entry list for a channel
    private static final int URI_CHANNEL_ENTRIES_DATA_ID = 5;
    
    /**
     * No method here has a case for this code, so icon URIs fall to the default branch of each
     * switch and throw IllegalArgumentException.
     */
    private static final int URI_CHANNEL_ICON_ID = 7;
    
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
    	uriMatcher.addURI(AUTHORITY, "channels", URI_CHANNELS);
    	// The "#" wildcard matches only a numeric segment, so "channels/abc" gives NO_MATCH. Later
    	// methods read the id back as path segment 1.
    	uriMatcher.addURI(AUTHORITY, "channels/#", URI_CHANNEL_ID);    	
    	uriMatcher.addURI(AUTHORITY, "channels/#/icon", URI_CHANNEL_ICON_ID);
    	
        // Define URIs for entries
        uriMatcher.addURI(AUTHORITY, "entries", URI_ENTRIES);
        uriMatcher.addURI(AUTHORITY, "entries/#", URI_ENTRY_ID);
        // Path segment 1 here is a channel id, and query uses it to filter entries on channel_id
        // rather than on _id.
        uriMatcher.addURI(AUTHORITY, "entrieslist/#", URI_CHANNEL_ENTRIES_DATA_ID);
    }
	    
	/**
	 * Once this map is set as a projection map, SQLiteQueryBuilder rewrites each requested column
	 * through it. Every key maps to the same name in rssfeed_channel.
	 */
	private static HashMap<String, String> channelProjectionMap;
	static {
		channelProjectionMap = new HashMap<String, String>();
		channelProjectionMap.put("_id", "_id");
		channelProjectionMap.put("title", "title");
		channelProjectionMap.put("last_update", "last_update");
		channelProjectionMap.put("link", "link");
	}
	
	/**
	 * The same identity mapping for rssfeed_entry, covering all sixteen of its columns, including
	 * _data.
	 */
	private static HashMap<String, String> entryProjectionMap;
	static {
		entryProjectionMap = new HashMap<String, String>();
		entryProjectionMap.put("_id", "_id");
		entryProjectionMap.put("channel_id", "channel_id");
		entryProjectionMap.put("title", "title");
		entryProjectionMap.put("description", "description");
		entryProjectionMap.put("summary", "summary");
		entryProjectionMap.put("content", "content");
		entryProjectionMap.put("guid", "guid");
		entryProjectionMap.put("link", "link");
		entryProjectionMap.put("pubdate", "pubdate");
		entryProjectionMap.put("updated", "updated");
		entryProjectionMap.put("author", "author");
		entryProjectionMap.put("thumb", "thumb");
		entryProjectionMap.put("has_been_read", "has_been_read");
		entryProjectionMap.put("last_update", "last_update");
		entryProjectionMap.put("media_link", "media_link");
		entryProjectionMap.put("_data", "_data");
	}

	/**
	 * Creates and upgrades the two tables. Its constructor also sets the static thumbDir and runs
	 * cleanupOldEntries, so building a helper opens a writable database at once.
	 */
	static final class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "rssfeed.db";
		/**
		 * onUpgrade's switch handles old versions 1 through 4. A database from an older version
		 * runs through the cases from its own version onward.
		 */
		private static final int DATABASE_VERSION = 4;
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			// thumbDir is static, so the most recently built helper decides the directory that
			// every thumbnail path and deletion uses.
			thumbDir = context.getExternalCacheDir();
			// Runs after the super constructor, so the getWritableDatabase call inside it can
			// create or upgrade the schema first.
			cleanupOldEntries();
		}
	    
	    /**
	     * Deletes each name listed directly inside thumbDir and does nothing if thumbDir is not a
	     * directory. Its only caller is the drop-and-recreate path, so no remaining row points at
	     * a removed file.
	     */
	    private static void deleteThumbnails() {		
			if (thumbDir.isDirectory()) {
			    String[] children = thumbDir.list();
			    for (String aChildren : children)
				{
				    File f = new File(thumbDir, aChildren);
				    f.delete();
				}
			}	    	
	    }

        /**
         * Example: a channel with 250 entries exceeds 200, so every entry after its newest 100
         * (150 rows) loses its file and its row. A channel with 150 entries is left alone.
         */
        private void cleanupOldEntries() {
        	SQLiteDatabase db = this.getWritableDatabase();
        	Cursor channels, entries = null;
        	channels = db.rawQuery("SELECT * FROM rssfeed_channel", null);
        	// Channels holding more entries than this are trimmed back to their newest 100
    		int maxProgramsPerChannel = 200;
        	if (channels!=null && channels.moveToFirst()) {
        		do {
        			// Column 0 is _id, following the column order in onCreate.
        			long channelId = channels.getLong(0);
        			// COUNT(*) yields a single number, so a compiled statement read with
        			// simpleQueryForLong avoids opening a cursor.
        			SQLiteStatement s = db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id="+channelId); 
        			if (s.simpleQueryForLong() > maxProgramsPerChannel) {
        				// In SQLite, LIMIT -1 OFFSET 100 means every row after the first 100.
        				// Sorted by pubdate descending (compared as text), this picks all but the
        				// newest 100 entries of the channel.
        				entries = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="+channelId+" ORDER BY pubdate DESC LIMIT -1 OFFSET 100)", null);
        				// The files are removed before the rows, because once the DELETE below
        				// runs their _data paths can no longer be read.
        				if (entries.moveToFirst()) {
        					do {
        						int dataIndex = entries.getColumnIndex("_data");
        						// getColumnIndex returns -1 when the column is missing, and then
        						// the row's file is skipped.
        						if (dataIndex != -1) {
        							String filePath = entries.getString(dataIndex);
        							File file = new File(filePath);
        							if (file.exists())
        								//noinspection ResultOfMethodCallIgnored
        								file.delete();
        						}
        					} while(entries.moveToNext());
        				}
        				entries.close();
        				// Uses the same subquery as the SELECT above, so the deleted rows are
        				// exactly those whose files were just removed. In the 250-entry example,
        				// 100 rows remain.
        				db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="+channelId+" ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
        			}
        			s.close();
        		} while (channels.moveToNext());
        	}
        	if (channels != null) {
        		channels.close();
        	}
        	if (entries != null) {
        		entries.close();
        	}
        }
	    
	    @Override
	    public final void onCreate(SQLiteDatabase db) {
	        // Column 0 of both tables is _id, which queryChannelId, cleanupOldEntries and both
	        // find methods read with getLong(0). Title and link are each UNIQUE on their own, so
	        // two channels cannot share either value.
	        db.execSQL("CREATE TABLE rssfeed_channel ("
	                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " // 0
	                + "title TEXT UNIQUE," // 1
	                + "link TEXT UNIQUE," // 2
	                + "last_update TEXT"  // 3
	                + ");");
	        // channel_id refers to rssfeed_channel._id without a foreign-key constraint. SQLite
	        // gives the boolean type of has_been_read numeric affinity.
	        db.execSQL("CREATE TABLE rssfeed_entry ("
	                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, " // 0
	                + "channel_id INTEGER," // 1
	                + "title TEXT," // 2
	                + "description TEXT," // 3
	                + "summary TEXT," // 4
	                + "content TEXT," // 5
	                + "link TEXT," // 6  
	                + "pubdate TEXT," // 7
	                + "updated TEXT," // 8
	                + "author TEXT," // 9
	                + "thumb TEXT," // 10
	                + "has_been_read boolean," // 11
	                + "media_link TEXT," // 12
	                + "guid TEXT," // 13
	                + "last_update TEXT," // 14
	                + "_data TEXT" // 15
	                + ");");
	    }
	    
	    @Override
	    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        assert newVersion == DATABASE_VERSION;
	        
	        // Only old versions 1 through DATABASE_VERSION are upgraded in place; version 0 or a
	        // higher one falls to the drop-and-recreate code below.
	        if (newVersion == DATABASE_VERSION && oldVersion > 0 && oldVersion <= DATABASE_VERSION)
	        {
				// The cases have no break, so each falls into the next: old version 2 adds guid
				// and then last_update. Each ALTER's SQLException is ignored, so a column that
				// already exists does not stop the later ones.
				switch (oldVersion)
				{
					case 1:
						try
						{
							db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
						}
						catch (SQLException e)
						{
						}
					case 2:
						try
						{
							db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
						}
						catch (SQLException e)
						{
						}
					case 3:
						try
						{
							db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
						}
						catch (SQLException e)
						{
						}
					case 4:
						break;
				}
	            // safe updates done, we're good
	            return;
	        }
	        
	        // Fallback path: all rows and thumbnail files are discarded and an empty schema is
	        // rebuilt.
	        db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
	        db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
	        deleteThumbnails(); 
	        onCreate(db);
	    }
	}

	/**
	 * Set by DatabaseHelper's constructor; entry inserts read it to build thumb_<rowId>.bmp paths.
	 */
	private static File thumbDir;
	private DatabaseHelper dbHelper;

	/**
	 * The helper is cached, so later calls return the same instance and cleanupOldEntries runs
	 * once per provider instance.
	 */
	@Override
	public final SQLiteOpenHelper createDatabaseHelper(Context context) {
		if (dbHelper == null) {
		    dbHelper = new DatabaseHelper(context);
		}
		return dbHelper;
	}
	
	@Override
	public final Uri insertInTransaction(Uri url, ContentValues initialValues)
	{
        // "has_date" is a control flag, not a column. When it is absent or null it counts as true,
        // which makes the publish date part of the title and thumbnail duplicate match. The copy
        // below drops the flag so insert never writes it.
        Boolean has_date = (initialValues != null) ? initialValues.getAsBoolean("has_date") : null;
        if (has_date == null)
        	has_date = true;
		ContentValues values;
	    if (initialValues != null) {
	        // Works on a copy, so the defaults added below leave the caller's object unchanged.
	        // initialValues is read again later to see what the caller actually supplied.
	        values = new ContentValues(initialValues);
	    } else {
	        values = new ContentValues();
	    }
	    if (values.containsKey("has_date"))
	    {
	    	values.remove("has_date");
	    }
	    
		int matchResult = uriMatcher.match(url);
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// Validate arguments
		switch (matchResult) {
	    // A missing title, link or last_update is filled in, so the duplicate lookup always gets
	    // values. The title defaults to the system's localized "untitled" string.
	    case URI_CHANNELS:
	        // Make sure that the fields are all set      
	        if (values.containsKey("title") == false) {
	            Resources r = Resources.getSystem();
	            values.put("title", r.getString(android.R.string.untitled));
	        } 
	        if (values.containsKey("link") == false) {
	            values.put("link", "");
	        }
	        if (values.containsKey("last_update") == false) {
	            values.put("last_update", "");
	        }
	            
	        // Has this RSSFeed already been inserted?
	        Long channelId = queryChannelId(db, (String) values.get("title"), (String) values.get("link"));
	        // A channel with the same title and link returns its existing URI, and no change
	        // notification is sent.
	        if (channelId != null) {
	        	return ContentUris.withAppendedId(RSSFeedContract.ChannelContract.CONTENT_URI, channelId);
	        }
	        else {
	        	// insert returns -1 when the row is rejected, for example when only the title or
	        	// only the link matches another channel and a UNIQUE constraint fails. That case
	        	// throws below.
	        	long rowId = db.insert("rssfeed_channel", "title", values);
	        	if (rowId >= 0) 
                {
	        		Uri channelUri = ContentUris.withAppendedId(RSSFeedContract.ChannelContract.CONTENT_URI, rowId);
	        		assert channelUri != null;
	        		notifyChange(channelUri);
	        		return channelUri;
	        	}
	        	else 
	        	{
	        		throw new IllegalStateException("could not insert content values: "+values);
	        	}
	        }
	        
	    case URI_ENTRIES: 
	    {
	        
	        // Make sure that the strings are not null, and are set to empty strings so they aren't null.
                if (values.containsKey("channel_id") == false) 
                {
                        // An entry with no channel gets 0, which no AUTOINCREMENT-assigned channel
                        // _id uses, since those start at 1.
                        values.put("channel_id", 0L);
                }
                
                if(values.containsKey("title") == false) 
                {
                       Resources r = Resources.getSystem();
                       values.put("title", r.getString(android.R.string.untitled));
                }

                if(values.containsKey("description") == false) 
                {
                       values.put("description", "");
                }

                if (values.containsKey("summary") == false)
			    {
				    values.put("summary", "");
			    }

			    if (values.containsKey("content") == false)
                {
                	values.put("content", "");
                }

                if (values.containsKey("link") == false) 
                {
                       values.put("link", "");
                }

                if (values.containsKey("pubdate") == false) 
                {
					// A missing publish date becomes the current timestamp. When has_date is true,
					// this value then takes part in the title and thumbnail duplicate check.
					values.put("pubdate", DateParser.getCurrentTimestamp());
                }

                if (values.containsKey("updated") == false)
                {
                	values.put("updated", "");
                }
                
			    if (values.containsKey("thumb") == false)
			    {
			    	values.put("thumb", "");
			    }

                if (values.containsKey("has_been_read") == false) 
                {
                	values.put("has_been_read", false);
                }

			    // Evaluated after updated was defaulted to "", so it is true only when the caller
			    // supplied a non-empty updated value. It selects the shortcut update path for
			    // existing entries.
			    boolean canCompareContent = !values.get("updated").equals("");

			    if (values.containsKey("media_link") == false)
                {
                	values.put("media_link", "");
                }

                if (values.containsKey("guid") == false)
                {
                	values.put("guid", "");
                }

                // Unlike the other defaults, this one also replaces an explicitly empty
                // last_update, not just a missing one.
                if (values.containsKey("last_update") == false ||
                        values.get("last_update").equals(""))
                {
                	values.put("last_update", DateParser.getCurrentTimestamp());
                }

                // These casts require channel_id to be stored as a Long and title, guid and thumb
                // as Strings; any other type throws ClassCastException.
                channelId = (Long) values.get("channel_id");
                String title = (String) values.get("title");
                String guid = (String) values.get("guid");
                String imageUri = (String) values.get("thumb");

                Map<String, String> exists;
                // The guid lookup runs first and also requires the same title; an empty guid skips
                // it. Only when it finds nothing is the title, thumbnail and optional pubdate
                // match tried.
                exists = findEntryByGuid(db, channelId, guid, title);
				if (exists == null)
                {
                	String pubDate = has_date ? (String) values.get("pubdate") : null;
                    exists = findEntryByTitleThumb(db, channelId, title, pubDate, imageUri);
                }

                Long entryId = null;
                if (exists == null) 
                {

					String data = null;
                    try
                    {
	                    // The row is inserted before the thumbnail is named because the file name
	                    // needs the new row id: row 42 gets thumb_42.bmp in thumbDir.
	                    long rowId = db.insert("rssfeed_entry", "title", values);
	                    if (rowId < 0) 
	                    {
	                            throw new IllegalStateException("could not insert content values: "+values);   
	                    }
	                    Uri entryUri = ContentUris.withAppendedId(RSSFeedContract.EntryContract.CONTENT_URI, rowId);
						// Only the path is recorded in _data; nothing in this method writes the
						// file. An empty thumb stores an empty _data.
						if (imageUri != null && !imageUri.equals(""))
						{
							if (!thumbDir.exists())
							{
								//noinspection ResultOfMethodCallIgnored
								thumbDir.mkdirs();
							}
							File outputFile = new File(thumbDir, "thumb_" + rowId + ".bmp");
							data = outputFile.getPath();
							values.put("_data", data);
						}
						else
						{
							values.put("_data", "");
						}
						// A second write stores the _data value, which could only be chosen once
						// the row id was known.
						db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(rowId)});
	                    assert entryUri != null;
	                    notifyChange(entryUri);
	                    return entryUri;
                	}
                    catch (Exception e)
                	{
                		// Problem storing the entry; continue with the lookup result below.
                		e.getMessage();
                	}
                }
                else
                {
                    // Drops the default has_been_read=false unless the caller sent the flag, so
                    // re-inserting a known entry keeps its read state.
                    if (initialValues == null || !initialValues.containsKey("has_been_read"))
                        values.remove("has_been_read");
                    String sId = exists.get("_id");
                    if (sId != null)
                    	entryId = Long.parseLong(sId);

                    // With a caller-supplied updated stamp, the row is always rewritten. Observers
                    // are notified only when the stored stamp is null or differs, so a stored "a"
                    // against a new "b" notifies, while "a" against "a" does not.
                    if (canCompareContent && entryId != null)
                    {
                        String entryModified = exists.get("updated");
                        String newModified = (String)values.get("updated");
                        Uri entryUri = ContentUris.withAppendedId(RSSFeedContract.EntryContract.CONTENT_URI, entryId);
                        db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(entryId)});
                        assert entryUri != null;
                        boolean differs = (entryModified == null || !entryModified.equals(newModified));
                        if (differs)
                            notifyChange(entryUri);
                        return entryUri;
                    }

                    // A change in one of these fields notifies observers. A change only in
                    // optionalFields still rewrites the row but sends no notification.
                    List<String> significantFields = Arrays.asList("title", "pubdate", "updated", "thumb", "media_link");
                    List<String> optionalFields = Arrays.asList("description", "summary", "content", "link", "author", "last_update");
                    // Compares the stored column strings from exists with the new values, field by
                    // field.
                    boolean significantChange = hasChanged(exists, values, significantFields);
                    boolean requiresUpdate = significantChange;
                    if (!requiresUpdate)
                        requiresUpdate = hasChanged(exists, values, optionalFields);

                    if (requiresUpdate)
                    {
                        Uri entryUri = ContentUris.withAppendedId(RSSFeedContract.EntryContract.CONTENT_URI, entryId);
                        db.update("rssfeed_entry", values, "_id=?", new String[]{String.valueOf(entryId)});
                        assert entryUri != null;
                        if (significantChange)
                            notifyChange(entryUri);
                        return entryUri;
                    }
                    else
                    {
                        // Nothing differs, so the existing entry's URI is returned without a
                        // write.
                        return ContentUris.withAppendedId(RSSFeedContract.EntryContract.CONTENT_URI, entryId);
                    }
                }
                // Reached only after the new-entry insert threw. entryId is still null there, so
                // null is returned.
                return (entryId != null) ? ContentUris.withAppendedId(RSSFeedContract.EntryContract.CONTENT_URI, entryId) : null;
	    }
	    
	    default:
	        throw new IllegalArgumentException("Unknown URI " + url);
		}
	}

    @SuppressWarnings("unused")
	@Override
	public String getType(Uri url) {
		// The entry-list URI reports the same directory type as all entries. Channel icon URIs
		// have no type and throw.
		switch (uriMatcher.match(url)) {
        case URI_CHANNELS:
            return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
        case URI_CHANNEL_ID:
            return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
        case URI_ENTRIES:
            return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
        case URI_ENTRY_ID:
            return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
        case URI_CHANNEL_ENTRIES_DATA_ID:
        	return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
        default:
            throw new IllegalArgumentException("Unknown URI " + url);
    	}
	}

    @Override
	public ParcelFileDescriptor openFile(Uri uri, String file) throws FileNotFoundException {
        int matchResult = uriMatcher.match(uri);
        
        switch (matchResult) {
        case URI_ENTRY_ID:
            try {
				// openFileHelper opens the file named in that row's _data column, which is the
				// thumb_<id>.bmp path set on insert. Its FileNotFoundException is rethrown without
				// the original message.
				return openFileHelper(uri, file);
			} catch (FileNotFoundException e) {
	            throw new FileNotFoundException();
			}
        default:
            throw new IllegalArgumentException("openFile only supported for entry id");
        }
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs,
	                    String sort)
	{
	    SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
	    String defaultSort = null;
	    
		switch (uriMatcher.match(url)) {
	    case URI_CHANNELS:
	        qBuilder.setTables("rssfeed_channel");
	        qBuilder.setProjectionMap(channelProjectionMap);
	        defaultSort = null;
	        break;
	    // The single-item cases set no projection map, so requested column names are passed to the
	    // table unchanged.
	    case URI_CHANNEL_ID:
	        qBuilder.setTables("rssfeed_channel");
	        // Segment 1 is the numeric id matched by "#"; for example, channels/7 adds the
	        // condition _id=7.
	        qBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
	        defaultSort = null;
	        break;
	    case URI_ENTRIES:
	        qBuilder.setTables("rssfeed_entry");
	        qBuilder.setProjectionMap(entryProjectionMap);
	        // default sort order is newest entries first, if unspecified
	        defaultSort = "pubdate DESC";
	        break;
	    case URI_ENTRY_ID:
	        qBuilder.setTables("rssfeed_entry");
	        qBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
	        defaultSort = null;
	        break;
        case URI_CHANNEL_ENTRIES_DATA_ID:
        	qBuilder.setTables("rssfeed_entry");
        	qBuilder.appendWhere("channel_id="+url.getPathSegments().get(1));
        	qBuilder.setProjectionMap(entryProjectionMap);
        	// default sort order is newest entries first, if unspecified
        	defaultSort = "pubdate DESC";
        	break;
	    default:
	        throw new IllegalArgumentException("Unknown URI " + url);
		}

	    // Use the default sortOrder if it's not passed in
	    String orderBy = TextUtils.isEmpty(sort) ? defaultSort : sort;
	
	    // A null or empty sort falls back to the per-URI default, which for entry lists is newest
	    // pubdate first. The cursor is then registered for change notifications on the requested
	    // URI.
	    Cursor c = qBuilder.query(openHelper.getReadableDatabase(), projection, selection, selectionArgs, 
	    						  null, null, orderBy);

	    // Tell the cursor to listen for changes to the URI
	    c.setNotificationUri(getContext().getContentResolver(), url);
	
	    return c;
	}

    @SuppressWarnings("SameParameterValue")
	@Override
	public final int updateInTransaction(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(url)) {
            case URI_CHANNEL_ID:
                // Item URIs prefix their id and fall through to the table-wide case: channels/5
                // with selection title=? becomes _id=5 AND (title=?).
                selection = "_id=" + url.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            case URI_CHANNELS: {
                count = db.update("rssfeed_channel", values, selection, selectionArgs);
                break;
            }
            case URI_ENTRY_ID: {
                selection = "_id=" + url.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            }
            case URI_ENTRIES:
                count = db.update("rssfeed_entry", values, selection, selectionArgs);
                break;
            default: {
                throw new IllegalArgumentException("Unknown URI " + url);
            }
        }
        // Notifies on the requested URI even when no row changed and count is 0.
        notifyChange(url);
        return count;
	}

    @SuppressWarnings("SameParameterValue")
	@Override
	public final int deleteInTransaction(Uri url, String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = openHelper.getWritableDatabase();
        switch (uriMatcher.match(url)) {
            case URI_CHANNEL_ID: {
                // Same id prefixing and fall-through as in updateInTransaction.
                selection = "_id=" + url.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            }
            case URI_CHANNELS:
                // Removes only channel rows; entries with that channel_id and their thumbnail
                // files stay.
                count = db.delete("rssfeed_channel", selection, selectionArgs);
                break;
            case URI_ENTRY_ID: {
                selection = "_id=" + url.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            }
            case URI_ENTRIES:
                count = db.delete("rssfeed_entry", selection, selectionArgs);
                break;
            default: {
                throw new IllegalArgumentException("Unknown URI " + url);
            }
        }
        notifyChange(url);
        return count;
	}

	/**
	 * Returns the _id of the first channel whose title and link both equal the arguments, or null
	 * when there is none. The cursor is closed even if the query throws.
	 */
	private static Long queryChannelId( SQLiteDatabase db, String title, String link ) {
        Long id = null;
        Cursor cursor = null;
    	try {
    		cursor = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?", new String[] {title, link});
    		if (cursor.moveToFirst())
    			id = cursor.getLong(0);
    	}
    	finally
    	{
    		if (cursor != null)
    			cursor.close();
    	}
        return id;
     }

    /**
     * Fallback match for entries: same title, channel and thumb, plus pubdate only when it is
     * passed. Returns the first row as a map from column name to string value, or null.
     */
    private static Map<String, String> findEntryByTitleThumb(SQLiteDatabase db, long channelId, String title, String pubdate, String imageUri)
	{
		Map<String, String> result = null;
  	    Cursor cursor = null;
      	try
  	    {
  			List<String> params = new ArrayList<>();
  			params.add(title);
  			params.add(Long.toString(channelId));
			params.add(imageUri);
  			String query = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
            if (pubdate != null)
            {
                query = query + " AND pubdate=?";
                params.add(pubdate);
            }
			//noinspection ToArrayCallWithZeroLengthArrayArgument
	 		cursor = db.rawQuery(query, params.toArray(new String[params.size()]));
  	  		if (cursor.moveToFirst())
			{
      			Long id = cursor.getLong(0);
	  			result = new HashMap<>();
	  			result.put("_id", Long.toString(id));
				String modified = cursor.getString(cursor.getColumnIndexOrThrow("updated"));
				result.put("updated", modified);
	  			// Starts at 1 because column 0, _id, was stored above. Every other column is
	  			// copied as a string, including updated a second time.
	  			for (int index = 1; index < cursor.getColumnCount(); ++index)
	  				result.put(cursor.getColumnName(index), cursor.getString(index));
            }
		}
  	    finally
  	    {
  	        if (cursor != null)
 			     cursor.close();
  	    }
  	    return result;
      }

    /**
     * Returns null without querying when guid is null or empty, so such entries go on to
     * findEntryByTitleThumb. A null title drops the title condition.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title)
	{
		Map<String, String> result = null;
		Cursor cursor = null;
		if (guid != null && guid.length() > 0)
		{
	    	try
	    	{
				List<String> params = new ArrayList<>();
				params.add(guid);
				params.add(Long.toString(channelId));
				String query = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
				if (title != null)
				{
					query = query + " AND title=?";
					params.add(title);
				}
				//noinspection ToArrayCallWithZeroLengthArrayArgument,ToArrayCallWithZeroLengthArrayArgument
				cursor = db.rawQuery(query, params.toArray(new String[params.size()]));
				if (cursor.moveToFirst())
				{
					Long id = cursor.getLong(0);
					result = new HashMap<>();
					result.put("_id", Long.toString(id));
					String modified = cursor.getString(cursor.getColumnIndexOrThrow("updated"));
					result.put("updated", modified);
					for (int index = 1; index < cursor.getColumnCount(); ++index)
						result.put(cursor.getColumnName(index), cursor.getString(index));
				}
			}
	    	finally
	    	{
	    	    if (cursor != null)
	   			     cursor.close();
	    	}
    	}
  	    return result;
    }

    /**
     * Returns true if any listed field differs. Two non-null values are compared with equals, so
     * "a" against "b" gives true. A null on one side only gives true, and nulls on both sides give
     * false.
     */
    private static boolean hasChanged(Map<String, String> existingItem, ContentValues newItem, List<String> fieldsToCheck)
    {
        boolean changed = false;
        for (String field : fieldsToCheck)
        {
            Object oldValue = existingItem.get(field);
            Object newValue = newItem.get(field);
            if (oldValue != null && newValue != null)
                changed |= !oldValue.equals(newValue);
            else
                changed |= oldValue != newValue;
        }
        return changed;
    }
}
