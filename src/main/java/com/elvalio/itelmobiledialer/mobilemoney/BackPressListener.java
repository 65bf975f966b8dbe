/*
 * Click listener that passes a click to the hosting activity's back-press handling, which leaves
 * the confirmation fragment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

class BackPressListener implements android.view.View.OnClickListener {

    public void onClick(View view) {
        fragment.getActivity().onBackPressed();
    }

    final ConfirmationFragment fragment;

    BackPressListener(ConfirmationFragment fragment) {
        this.fragment = fragment;
    }
}
