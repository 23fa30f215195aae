package com.mivorio.dev931669.app1066522;

import android.database.Cursor;

// Shares a list entry; the cursor is already moved to position.
public interface ItemShareListener {
    /**
     * Called only after the cursor has moved to position successfully.
     */
    void shareItem(Cursor cursor, int position);
}
