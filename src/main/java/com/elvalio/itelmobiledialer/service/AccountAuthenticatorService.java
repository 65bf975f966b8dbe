/*
 * Lets the Android account system reach an account authenticator. onBind returns the binder of a
 * single, lazily created authenticator, but only for the authenticator intent action; any other
 * action gets null. Adding an account does not create one here. The reply instead asks the caller
 * to open RootActivity with the action "LOGIN" and passes along the caller's response object.
 * Every other authenticator operation returns null.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public class AccountAuthenticatorService extends Service {

    /**
     * Static, so one authenticator is shared by every instance of this service; it is created on
     * the first matching bind and reused after that.
     */
    private static AccountAuthenticator authenticator = null;

    public AccountAuthenticatorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        if (intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = getAuthenticator().getIBinder();
        return ret;
    }

    private AccountAuthenticator getAuthenticator() {
        if (authenticator == null)
            authenticator = new AccountAuthenticator(this);
        return authenticator;
    }

    private static class AccountAuthenticator extends AbstractAccountAuthenticator {
        private Context context;

        public AccountAuthenticator(Context context) {
            super(context);

            this.context = context;
        }

        /**
         * The account type, token type, features and options are ignored. The bundle holds only an
         * intent under KEY_INTENT, which the account manager launches. The caller's response
         * object is stored in that intent under the account manager's response key, so the opened
         * screen receives it as an extra.
         */
        @Override
        public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String s, String s1, String[] strings, Bundle bundle) {
            Bundle reply = new Bundle();

            Intent i = new Intent(context, RootActivity.class);
            i.setAction("LOGIN");
            i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, accountAuthenticatorResponse);
            reply.putParcelable(AccountManager.KEY_INTENT, i);
            return reply;
        }

        /**
         * Confirming credentials is not implemented and returns null with every argument unused.
         * The same holds for editing properties, fetching tokens and token labels, checking
         * features and updating credentials below.
         */
        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String s) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] strings) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) {
            return null;
        }
    }
}
