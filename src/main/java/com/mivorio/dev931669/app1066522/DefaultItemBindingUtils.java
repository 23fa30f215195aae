/*
 * Builds card rows whose single text line joins the entry's relative publish date and its summary.
 */
package com.mivorio.dev931669.app1066522;

import android.databinding.ViewDataBinding;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.mivorio.dev931669.app1066522.databinding.CardItemBinding;

import java.util.Date;

// Rows as cards (CardItemBinding on card_item): image, the title as caption, then the date and summary.
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return new CardItemBinding(null, inflater.inflate(R.layout.card_item, parent, false));
    }

    @Override
    public ItemViewModel createViewModel(int position, String title, String summary, Date date, String image, float aspect) {
        // For example, a date five minutes old with the summary "News" gives "5 minutes ago -
        // News", and no date gives just "News".
        String line = date != null ? DateParser.formatRelative(date, new Date()) : "";
        if (!TextUtils.isEmpty(summary)) {
            line = line.isEmpty() ? summary : line + " - " + summary;
        }
        // The title goes in as the caption and the joined line as the title, so no description or
        // date is kept in the model.
        return new ItemViewModel(position, title, line, null, null, image, aspect);
    }
}
