/*
 * Country spinner listener. It stores the chosen position as the fragment's selected country index
 * and calls onCountrySelected, except while the fragment is restoring a selection.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.AdapterView;

class IndexSelectionListener implements AdapterView.OnItemSelectedListener {
    final MoneyTransferInputFragment fragment;
    IndexSelectionListener(MoneyTransferInputFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The restore flag is only read here. NamedSelectionListener is what clears it.
        if(!fragment.restoreSelection) {
            fragment.selectedCountryIndex = pos;
            MoneyTransferInputFragment.onCountrySelected(fragment,pos);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
