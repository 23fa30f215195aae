package com.mivorio.dev931669.app1066522;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Date;

// How a screen's list rows are built: the row's binding, and the view model that fills it for one entry.
public interface ItemBindingUtils {

    // Inflates a row for parent (not attached) and returns its binding.
    ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    // The entry at position; date may be null; image is a URL or null for none, aspect its width / height.
    ItemViewModel createViewModel(int position, String title, String summary, Date date, String image, float aspect);
}
