package auth;

import authentication.AuthState;
import authentication.HttpParams;

public interface AuthSchemeFactory {
   AuthState create(HttpParams params);
}
