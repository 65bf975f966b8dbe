package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Side index of A to Z plus "#" that scrolls another list to the first row of the touched letter.
 */
public class PhoneBookIndexFragment extends Fragment {
  public static final int START_INDEX = 0;
  ListView indexList;
  ListView scrollList = null;
  Map<String, Integer> letterPositions = new HashMap<>();
  /**
   * Starts at 0, so a first touch on "A" does not scroll until another letter has been selected.
   */
  int selectedLetter = 0;

  class IndexAdapter extends BaseAdapter {
    /**
     * 27 slots: A to Z at 0 to 25 and "#" at 26, matching the listener's letter + 65 mapping.
     */
    private String[] letters = new String[27];
    LayoutInflater inflater;

    @Override
    public long getItemId(int position) {
      return 0;
    }

    class ViewHolder {
      TextView label;

      ViewHolder() {
      }
    }

    IndexAdapter(Context context, IndexTouchListener listener) {
      for (int i = 0; i < 26; i++) {
        this.letters[i] = Character.toString((char) (i + 65));
      }
      this.letters[26] = "#";
      // The context must be an Activity or this cast fails.
      this.inflater = ((Activity) context).getLayoutInflater();
    }

    @Override
    public int getCount() {
      return this.letters.length;
    }

    @Override
    public Object getItem(int position) {
      return this.letters[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      View view;
      if (convertView == null) {
        view = this.inflater.inflate(R.layout.index_single_item, parent, false);
        holder = new ViewHolder();
        holder.label = (TextView) view.findViewById(R.id.tvPhoneBookIndex);
        view.setTag(holder);
      } else {
        view = convertView;
        holder = (ViewHolder) view.getTag();
      }
      holder.label.setText(this.letters[position]);
      return view;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.index_layout, container, false);
    this.indexList = (ListView) rootView.findViewById(R.id.lvIndex);
    this.indexList.setAdapter(new IndexAdapter(getContext(), null));
    // An at-most height spec measures the list at the height of all its rows, which the touch
    // bands are cut from.
    this.indexList.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    int h = this.indexList.getMeasuredHeight();
    // Maps each letter's top y offset to its index; the point just below the next band maps to null
    TreeMap<Double, Integer> map = new TreeMap<>();
    // h = 540 gives inc = 20.0, so bands start at 0, 20, 40 and so on; the division is done in
    // floating point, so a height below 27 still gives a step above zero.
    double inc = (double) h / 27;
    int i = 0;
    double y = 0.0d;
    // The loop runs while y <= h, so it can add a band past index 26 at the bottom edge; the
    // listener only scrolls for letters found in letterPositions.
    while (y <= h) {
      map.put(y, i);
      y += inc;
      // A null marker 0.1 below each next band start separates the bands, e.g. 19.9 after the band
      // at 0.
      map.put(y - 0.1d, null);
      i++;
    }
    this.indexList.setOnTouchListener(new IndexTouchListener(this, h, map));
    return rootView;
  }
}
