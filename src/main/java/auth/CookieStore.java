/*
 * Contract for a cookie collection that can add cookies, list them, and drop those expired as of a
 * date.
 */
package auth;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.util.Date;
import java.util.List;

public interface CookieStore {
   void addCookie(Cookie cookie);

   List<Cookie> getCookies();

   boolean clearExpired(Date date);
}
