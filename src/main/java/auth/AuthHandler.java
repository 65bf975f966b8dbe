/*
 * Contract for answering a server's authentication challenge. The data moves through it in this
 * order: isAuthRequested decides from the response whether authentication is asked for.
 * getChallenges parses the challenge headers into a map keyed by string. selectSchemes turns that
 * map into an ordered queue of options to try. authSucceeded or authFailed then reports the chosen
 * scheme's outcome for the host.
 */
package auth;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.auth.MalformedChallengeException;

import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.auth.AuthOption;
import cz.msebera.android.httpclient.auth.AuthScheme;

import java.util.Map;
import java.util.Queue;

public interface AuthHandler {
   boolean isAuthRequested(HttpHost host, HttpResponse response, HttpContext context);

   Map<String, Header> getChallenges(HttpHost host, HttpResponse response, HttpContext context) throws MalformedChallengeException;

   Queue<AuthOption> selectSchemes(Map<String, Header> challenges, HttpHost target, HttpResponse response, HttpContext context) throws MalformedChallengeException;

   void authSucceeded(HttpHost host, AuthScheme authScheme, HttpContext context);

   void authFailed(HttpHost host, AuthScheme authScheme, HttpContext context);
}
