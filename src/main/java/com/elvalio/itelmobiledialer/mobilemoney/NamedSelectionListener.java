/*
 * Service-type spinner listener. It reloads account types for the chosen service name and ends any
 * pending selection restore.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

class NamedSelectionListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;
    NamedSelectionListener(MoneyTransferInputFragment fragment){
        this.fragment = fragment;}
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if(!fragment.restoreSelection) {
            // The position indexes serviceTypeNames, so that list must line up with the spinner's
            // items.
            fragment.populateAccountTypes(fragment.serviceTypeNames.get(pos));
        }
        // Cleared after every callback, so only the first selection after a restore is skipped.
        fragment.restoreSelection = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
