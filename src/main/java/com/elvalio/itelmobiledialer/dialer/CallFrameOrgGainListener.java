/*
 * Seek bar handler that stores the bar position, plus one, as orgVoiceGain in the shared STUN info
 * and refreshes the bar's label; touch events are ignored.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.SeekBar;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

class CallFrameOrgGainListener implements SeekBar.OnSeekBarChangeListener {

    final CallFrameGUIActivity activity;

    CallFrameOrgGainListener(CallFrameGUIActivity parent) {
        super();
        activity = parent;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Shifts zero-based progress up by one, so position 0 stores and shows gain 1.
        i++;
        SIPProvider.getStunInfo().orgVoiceGain = i;
        CallFrameGUIActivity.resetControlLabel(this.activity, seekBar);
        CallFrameGUIActivity.updateControlLabel(this.activity, seekBar, i);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

}
