/*
 * Spaces the player list rows: 9dp on left and right, 3dp at the bottom, and 3dp on top except for
 * the first row, which gets 6dp.
 */
package com.elrirex.radioinn.player;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elrirex.radioinn.utils.Display;

public class PlayerListDecoration extends RecyclerView.ItemDecoration {
  private int horizontalPadding;
  private int verticalPadding;

  public PlayerListDecoration(Context context) {
    horizontalPadding = Display.dpToPixel(context, 9);
    verticalPadding = Display.dpToPixel(context, 3);
  }

  @Override
  public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildLayoutPosition(view);

    rect.left = horizontalPadding;
    rect.right = horizontalPadding;
    rect.bottom = verticalPadding;
    // Neighboring rows sit 3dp + 3dp = 6dp apart, so 6dp above the first row gives the top edge
    // that same gap.
    rect.top = position == 0 ? verticalPadding * 2 : verticalPadding;
  }
}
