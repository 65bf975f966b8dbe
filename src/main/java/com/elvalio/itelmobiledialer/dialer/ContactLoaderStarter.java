/*
 * Runnable that starts the invite fragment's contact loader with id 0 and no arguments, using the
 * fragment itself as the callbacks.
 */
package com.elvalio.itelmobiledialer.dialer;

import androidx.loader.app.LoaderManager;

class ContactLoaderStarter implements Runnable {

    final InviteFriendsActivity.InviteFriendsFragment fragment;

    ContactLoaderStarter(InviteFriendsActivity.InviteFriendsFragment parent) {
        super();
        this.fragment = parent;
    }

    @Override
    public void run() {
        LoaderManager.getInstance(this.fragment).initLoader(0, null, this.fragment);
    }
}
