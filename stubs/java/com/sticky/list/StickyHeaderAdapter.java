/*
 * Stand-in for the sticky-header list library, which no package registry serves: the adapter a
 * StickyHeaderListView groups by header id.
 */
package com.sticky.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyHeaderAdapter extends ListAdapter {

    /**
     * Neighbouring positions with the same id form one group under one header.
     */
    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
