package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Despite the class name, this toggle switches Bluetooth audio, not call hold.
 */
class CallFrameHoldListener implements CompoundButton.OnCheckedChangeListener {

    final CallFrameGUIActivity activity;

    CallFrameHoldListener(CallFrameGUIActivity parent) {
        super();
        activity = parent;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // z is the new checked state and is passed straight through as the Bluetooth on/off flag.
        activity.toggleBluetooth(z);
    }
}
