/*
 * Long-press handler for a dialpad key that appends the key's label to the number, focuses the
 * number field and plays the key's tone.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class DialpadLongClickListener implements View.OnLongClickListener {

    final ITelMobileDialerGUI gui;

    DialpadLongClickListener(ITelMobileDialerGUI parent) {
        super();
        gui = parent;
    }

    @Override
    public boolean onLongClick(View view) {

        TextView textView = (TextView) view.findViewById(R.id.textNumber);
        String textNumber = textView.getText().toString();

        // Only the 0 key is remapped, so a long press on 5 still appends 5.
        if (textNumber.equals("0")) {
            textNumber = "+";
        }

        gui.appendDigit(textNumber);
        gui.numberView.requestFocus();
        ITelMobileDialerGUI.clearNumberIfAllSelected(this.gui);
        // The tone is chosen from the key's own label, so a long press on 0 appends + but plays
        // tone 0.
        if (textView.getText().charAt(0) >= '0' && textView.getText().charAt(0) <= '9') {
            this.gui.toneGenerator.playTone(textView.getText().charAt(0) - '0');
        } else if (textView.getText().charAt(0) == '*') {
            this.gui.toneGenerator.playTone(10);
        } else if (textView.getText().charAt(0) == '#') {
            this.gui.toneGenerator.playTone(11);
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
