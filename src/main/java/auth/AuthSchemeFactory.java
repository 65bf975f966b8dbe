/*
 * Contract that builds a new AuthState from the given HTTP parameters.
 */
package auth;

import cz.msebera.android.httpclient.auth.AuthState;
import cz.msebera.android.httpclient.params.HttpParams;

public interface AuthSchemeFactory {
   AuthState create(HttpParams params);
}
