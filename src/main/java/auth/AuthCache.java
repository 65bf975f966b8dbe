package auth;

import com.elvalio.http.HttpHost;
import authentication.AuthScheme;

public interface AuthCache {
   void put(HttpHost host, AuthScheme authScheme);

   AuthScheme get(HttpHost host);

   void remove(HttpHost host);
}
