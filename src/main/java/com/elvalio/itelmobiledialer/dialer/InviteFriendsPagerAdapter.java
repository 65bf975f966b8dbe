/*
 * Pager adapter with exactly one page, and every call to getItem, whatever the index, builds a new
 * InviteFriendsFragment rather than reusing one.
 */
package com.elvalio.itelmobiledialer.dialer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

class InviteFriendsPagerAdapter extends FragmentPagerAdapter {

    InviteFriendsPagerAdapter(InviteFriendsActivity activity, FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Fragment getItem(int i) {
        return new InviteFriendsActivity.InviteFriendsFragment();
    }
}
