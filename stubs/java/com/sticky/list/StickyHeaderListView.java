/*
 * Stand-in for the sticky-header list library, which no package registry serves: a ListView that
 * shows each group's header above the group's first row. Headers live inside the rows, so the
 * list keeps the positions, ids and count of the adapter it is given.
 */
package com.sticky.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class StickyHeaderListView extends ListView {

    public StickyHeaderListView(Context context) {
        super(context);
    }

    public StickyHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyHeaderListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A StickyHeaderAdapter is shown with its headers; any other adapter as a plain ListView
     * would show it.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter instanceof StickyHeaderAdapter) {
            super.setAdapter(new HeaderRowAdapter((StickyHeaderAdapter) adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    /**
     * Hands every call to the wrapped adapter, except that each view it returns is a HeaderRow
     * holding the wrapped adapter's row, and the group's header when the row is its first.
     */
    private static class HeaderRowAdapter implements WrapperListAdapter {

        private final StickyHeaderAdapter mAdapter;

        HeaderRowAdapter(StickyHeaderAdapter adapter) {
            mAdapter = adapter;
        }

        private boolean isFirstOfGroup(int position) {
            return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HeaderRow row = (convertView instanceof HeaderRow)
                    ? (HeaderRow) convertView : new HeaderRow(parent.getContext());

            row.setItem(mAdapter.getView(position, row.mItem, row));
            if (isFirstOfGroup(position)) {
                row.setHeader(mAdapter.getHeaderView(position, row.mHeader, row));
            } else {
                row.hideHeader();
            }
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }

    /**
     * A vertical row: the header (gone when the row does not start a group) above the item. Both
     * are kept for reuse. The header takes its own touches, so touching it clicks no list item.
     */
    private static class HeaderRow extends LinearLayout {

        private View mHeader;
        private View mItem;

        HeaderRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void setItem(View item) {
            if (item != mItem) {
                if (mItem != null) {
                    removeView(mItem);
                }
                addView(item);
                mItem = item;
            }
        }

        void setHeader(View header) {
            if (header != mHeader) {
                if (mHeader != null) {
                    removeView(mHeader);
                }
                addView(header, 0);
                header.setClickable(true);
                mHeader = header;
            }
            mHeader.setVisibility(VISIBLE);
        }

        void hideHeader() {
            if (mHeader != null) {
                mHeader.setVisibility(GONE);
            }
        }
    }
}
