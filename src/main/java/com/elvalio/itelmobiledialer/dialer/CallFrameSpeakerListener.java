/*
 * Forwards the toggle state unchanged to the call screen's setSpeaker: checking passes true and
 * unchecking passes false.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Switches the speakerphone with this toggle's checked state.
 */
class CallFrameSpeakerListener implements CompoundButton.OnCheckedChangeListener {

    final CallFrameGUIActivity activity;

    CallFrameSpeakerListener(CallFrameGUIActivity parent) {
        super();
        activity = parent;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        this.activity.setSpeaker(z);
    }
}
