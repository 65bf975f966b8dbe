package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Despite the class name, this toggle drives the speakerphone, not mute.
 */
class CallFrameMuteListener implements CompoundButton.OnCheckedChangeListener {

    final CallFrameGUIActivity activity;

    CallFrameMuteListener(CallFrameGUIActivity parent) {
        super();
        activity = parent;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // z is the new checked state: true switches the speaker on, false switches it off.
        this.activity.setSpeaker(z);
    }
}
