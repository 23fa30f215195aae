package com.mivorio.dev931669.app1066522;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

// One page (fragment) per row of a cursor
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment createFragment(Cursor cursor);

    public Cursor getCursor() {
        return cursor;
    }

    // Takes the loader's cursor (the loader owns and closes the old one)
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // This is only called for positions below getCount, so the cursor is set. createFragment
        // must read the row at once, because the cursor moves on the next call.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        return (cursor == null) ? 0 : cursor.getCount();
    }

    // Rebuild the pages after a swap
    @Override
    public int getItemPosition(Object object) {
        // Every page counts as gone, so all fragments are recreated on each change.
        return POSITION_NONE;
    }
}
