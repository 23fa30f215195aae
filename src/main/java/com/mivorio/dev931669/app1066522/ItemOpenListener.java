package com.mivorio.dev931669.app1066522;

import android.database.Cursor;

// Opens a list entry; the cursor is already moved to position.
public interface ItemOpenListener {
    /**
     * position is the one the row was bound at, and the cursor move to it has already succeeded.
     */
    void openItem(Cursor cursor, int position);
}
