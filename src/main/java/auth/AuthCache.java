/*
 * Contract for keeping one authentication scheme per host, with lookup and removal.
 */
package auth;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.auth.AuthScheme;

public interface AuthCache {
   void put(HttpHost host, AuthScheme authScheme);

   AuthScheme get(HttpHost host);

   void remove(HttpHost host);
}
