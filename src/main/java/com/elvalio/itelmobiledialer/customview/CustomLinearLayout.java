package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Vertical side index of a contact list: one label per section, spread evenly over the height.
 */
public class CustomLinearLayout extends LinearLayout {

    public CustomLinearLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Returns one entry {label, first row} per initial in cursor order: the upper-case first letter
     * of the column's value, or "#" for a value that does not start with a letter.
     */
    public ArrayList<Object[]> buildSectionIndex(Cursor cursor, String column) {
        ArrayList<Object[]> index = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int col = cursor.getColumnIndex(column);
        if (col < 0 || !cursor.moveToFirst()) {
            return index;
        }
        do {
            String value = cursor.getString(col);
            String label = "#";
            if (value != null && value.length() > 0 && Character.isLetter(value.charAt(0))) {
                label = value.substring(0, 1).toUpperCase(Locale.ENGLISH);
            }
            if (seen.add(label)) {
                index.add(new Object[]{label, cursor.getPosition()});
            }
        } while (cursor.moveToNext());
        return index;
    }

    /** Replaces the labels with the given sections, each taking an equal share of the height. */
    public void drawSectionIndex(ArrayList<Object[]> sections) {
        removeAllViews();
        for (Object[] section : sections) {
            TextView label = new TextView(getContext());
            label.setText((String) section[0]);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(11);
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }
}
