/*
 * Backs the player's two-page pager, inflating the artwork layout for page 0 and the playlist
 * layout for page 1. The inflated root view is itself the key object, so isViewFromObject compares
 * the view with it and destroyItem removes it from the container.
 */
package com.elrirex.radioinn.player;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrirex.radioinn.R;

public class PlayerPagerAdapter extends PagerAdapter {
  private static final int PAGE_ARTWORK = 0;
  private static final int PAGE_PLAYLIST = 1;

  private LayoutInflater mInflater;

  public PlayerPagerAdapter(LayoutInflater inflater) {
    mInflater = inflater;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view.equals(object);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View)object);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // getCount keeps positions to 0 and 1, the only two cases the switch handles.
    View view = null;

    switch(position) {
      case PAGE_ARTWORK:
        view = mInflater.inflate(R.layout.player_artwork, container, false);
        break;
      case PAGE_PLAYLIST:
        view = mInflater.inflate(R.layout.player_list, container, false);
        break;
    }

    container.addView(view);
    return view;
  }

  @Override
  public int getCount() {
    return 2;
  }
}
