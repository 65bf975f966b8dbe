/*
 * A Runnable that CallLogFragment.onCreateView posts. When it runs, it calls initLoader on the
 * fragment's LoaderManager with loader id 0 and the fragment as callbacks.
 */
package com.elvalio.itelmobiledialer.calllog;

import androidx.loader.app.LoaderManager;

class LoaderStarter implements Runnable {
    final CallLogFragment fragment;

    @Override
    public void run() {
        LoaderManager.getInstance(fragment).initLoader(0, null , fragment);
    }

    LoaderStarter(CallLogFragment fragment) {
        this.fragment = fragment;
    }
}
