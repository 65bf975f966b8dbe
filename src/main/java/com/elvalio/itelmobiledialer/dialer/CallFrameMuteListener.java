/*
 * Forwards each toggle change to the call screen's static sendMuteRequest, with the owning
 * activity and the new checked state.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

class CallFrameMuteListener implements CompoundButton.OnCheckedChangeListener {

    final CallFrameGUIActivity activity;

    CallFrameMuteListener(CallFrameGUIActivity parent) {
        super();
        activity = parent;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        CallFrameGUIActivity.sendMuteRequest(this.activity, z);
    }
}
