/*
 * Supplies list rows for feed items: one call inflates the event_item row, the other wraps an
 * item's position, title, summary, date, image and aspect in an ItemViewModel.
 */
package com.mivorio.dev931669.app1066522;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivorio.dev931669.app1066522.databinding.EventItemBinding;

import java.util.Date;

// Rows as list items (EventItemBinding on event_item): thumbnail, title, relative date and summary.
public class RssItemBindingUtils implements ItemBindingUtils {

    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // The row is inflated without attaching it to parent, and the first argument of the
        // binding is passed as null.
        return new EventItemBinding(null, inflater.inflate(R.layout.event_item, parent, false));
    }

    @Override
    public ItemViewModel createViewModel(int position, String title, String summary, Date date, String image, float aspect) {
        return new ItemViewModel(position, null, title, summary, date, image, aspect);
    }
}
