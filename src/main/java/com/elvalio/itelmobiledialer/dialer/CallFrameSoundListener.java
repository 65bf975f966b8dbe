/*
 * Passes each checked-state change of a compound button to CallFrameGUIActivity.sendSoundRequest,
 * together with the activity given at construction.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

class CallFrameSoundListener implements CompoundButton.OnCheckedChangeListener {

    final CallFrameGUIActivity activity;

    CallFrameSoundListener(CallFrameGUIActivity parent) {
        super();
        activity = parent;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // The new checked state goes through as given.
        CallFrameGUIActivity.sendSoundRequest(this.activity, z);
    }
}
