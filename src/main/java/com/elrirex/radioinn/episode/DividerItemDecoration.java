/*
 * Paints a divider drawable under every visible RecyclerView child, after the children are drawn.
 * Each divider spans the parent's width minus the side padding on both ends.
 */
package com.elrirex.radioinn.episode;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elrirex.radioinn.R;

/**
 * A {@link android.support.v7.widget.RecyclerView.ItemDecoration} that draws a divider
 * below each item, inset by a side padding.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private Drawable mDivider;
	private int mSidePadding;

	public DividerItemDecoration(Resources resources) {
		mDivider 	 = resources.getDrawable(R.drawable.episode_divider);
		mSidePadding = (int) resources.getDimension(
				R.dimen.episode_divider_padding);
	}

	@Override
	public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
		final int left = mSidePadding;
		// With a 1080px-wide parent and 16px padding, the divider spans x = 16 to 1064.
		final int right = parent.getWidth() - mSidePadding;

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);

			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
					child.getLayoutParams();

			// The divider begins below the child's bottom margin and is as tall as the drawable's
			// intrinsic height.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + mDivider.getIntrinsicHeight();

			mDivider.setBounds(left, top, right, bottom);
			mDivider.draw(c);
		}
	}

}
