/*
 * Forwards the toggle state unchanged to the call screen's toggleBluetooth: checking passes true
 * and unchecking passes false.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * Switches Bluetooth audio with this toggle's checked state.
 */
class CallFrameBluetoothListener implements CompoundButton.OnCheckedChangeListener {

    final CallFrameGUIActivity activity;

    CallFrameBluetoothListener(CallFrameGUIActivity parent) {
        super();
        activity = parent;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        activity.toggleBluetooth(z);
    }
}
