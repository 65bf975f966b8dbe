package com.elvalio.itelmobiledialer.dialer;

import android.view.View;
import android.widget.TextView;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

/**
 * Appends the tapped key's label to the number and plays the matching DTMF tone.
 */
class DialpadClickListener implements View.OnClickListener {

    final ITelMobileDialerGUI gui;

    DialpadClickListener(ITelMobileDialerGUI parent) {
        super();
        gui = parent;
    }

    @Override
    public void onClick(View view) {
        TextView textView = (TextView) view.findViewById(R.id.textNumber);
        this.gui.appendDigit(textView.getText().toString());
        this.gui.numberView.requestFocus();
        ITelMobileDialerGUI.clearNumberIfAllSelected(this.gui);
        // Reads the key's first character. Digits 0 to 9 map to tones 0 to 9 (for example '7'
        // minus '0' gives 7); '*' is 10 and '#' is 11; any other character gets no tone.
        if (textView.getText().charAt(0) >= '0' && textView.getText().charAt(0) <= '9') {
            this.gui.toneGenerator.playTone(textView.getText().charAt(0) - '0');
        } else if (textView.getText().charAt(0) == '*') {
            this.gui.toneGenerator.playTone(10);
        } else if (textView.getText().charAt(0) == '#') {
            this.gui.toneGenerator.playTone(11);
        }
    }
}
