/*
 * Gives subclasses transactional writes. insert, update and delete each open a transaction on the
 * writable database unless one is already running on this thread, then call the matching
 * InTransaction method. applyBatch wraps all operations in one transaction, and each operation's
 * apply calls back into insert, update or delete on the same thread, which then join it.
 * Subclasses report changes through notifyChange; while a transaction runs the Uris are buffered,
 * and endTransaction sends each one once after db.endTransaction has returned.
 */
package com.mivorio.dev931669.app1066522;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of a provider over one SQLite database: every insert/update/delete runs in a transaction
 * (a batch in a single one), and change notifications are sent once the transaction has ended.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Built by createDatabaseHelper in onCreate; it is protected, so subclasses can reach the same
     * database.
     */
    protected SQLiteOpenHelper openHelper;

    // Uris changed by the transaction running on this thread; null when none runs
    private final ThreadLocal<Set<Uri>> pendingChanges = new ThreadLocal<Set<Uri>>();

    public abstract SQLiteOpenHelper createDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    @Override
    public boolean onCreate() {
        openHelper = createDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A non-null set means this thread is already inside a transaction, such as a batch, so
        // the call joins it rather than opening another; update and delete make the same check.
        if (pendingChanges.get() != null) {
            return insertInTransaction(uri, values);
        }
        SQLiteDatabase db = beginTransaction();
        try {
            Uri result = insertInTransaction(uri, values);
            // Reached only when insertInTransaction returned normally; an exception skips it, and
            // endTransaction then rolls back.
            db.setTransactionSuccessful();
            return result;
        } finally {
            endTransaction(db);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (pendingChanges.get() != null) {
            return updateInTransaction(uri, values, selection, selectionArgs);
        }
        SQLiteDatabase db = beginTransaction();
        try {
            int count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            endTransaction(db);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (pendingChanges.get() != null) {
            return deleteInTransaction(uri, selection, selectionArgs);
        }
        SQLiteDatabase db = beginTransaction();
        try {
            int count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            endTransaction(db);
        }
    }

    /**
     * Example: a batch of three inserts opens one transaction, and each apply calls insert(),
     * which sees the pending set and runs insertInTransaction directly. An operation can read
     * earlier results through the array passed to apply. If any operation throws, the transaction
     * is never marked successful, so none of the batch is kept.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = beginTransaction();
        try {
            ContentProviderResult[] results = new ContentProviderResult[operations.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            endTransaction(db);
        }
    }

    /**
     * Outside a transaction the observers are told at once. Inside one, the LinkedHashSet keeps
     * first-seen order and drops duplicates, so a batch that inserts 50 rows under one Uri
     * notifies it once.
     */
    protected void notifyChange(Uri uri) {
        Set<Uri> pending = pendingChanges.get();
        if (pending != null) {
            pending.add(uri);
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    private SQLiteDatabase beginTransaction() {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        // Installing this set is what makes nested calls on this thread join the transaction.
        pendingChanges.set(new LinkedHashSet<Uri>());
        return db;
    }

    private void endTransaction(SQLiteDatabase db) {
        Set<Uri> changed = pendingChanges.get();
        // Removed before ending, so the thread leaves transaction mode even if db.endTransaction
        // throws.
        pendingChanges.remove();
        db.endTransaction();
        // Notified only after the transaction has ended, so observers that query again see its
        // final state.
        for (Uri uri : changed) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
