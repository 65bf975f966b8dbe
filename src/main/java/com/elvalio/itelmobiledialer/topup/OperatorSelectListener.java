/*
 * When an operator is chosen, refills its services by passing the selected item's text to
 * MobileTopUpActivity.populateServices; clearing the selection does nothing. The position argument
 * is unused, and the spinner's own selection is read instead.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;
import android.widget.AdapterView;

class OperatorSelectListener implements AdapterView.OnItemSelectedListener {
    final MobileTopUpActivity activity;

    OperatorSelectListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        MobileTopUpActivity.populateServices(activity, activity.operatorSpinner.getSelectedItem().toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
