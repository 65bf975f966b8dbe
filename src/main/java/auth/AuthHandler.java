package auth;

import com.elvalio.http.Header;
import com.elvalio.http.HttpHost;
import com.elvalio.http.HttpResponse;
import com.elvalio.http.auth.MalformedChallengeException;

import context.HttpContext;
import authentication.AuthOption;
import authentication.AuthScheme;

import java.util.Map;
import java.util.Queue;

public interface AuthHandler {
   boolean isAuthRequested(HttpHost host, HttpResponse response, HttpContext context);

   Map<String, Header> getChallenges(HttpHost host, HttpResponse response, HttpContext context) throws MalformedChallengeException;

   Queue<AuthOption> selectSchemes(Map<String, Header> challenges, HttpHost target, HttpResponse response, HttpContext context) throws MalformedChallengeException;

   void authSucceeded(HttpHost host, AuthScheme authScheme, HttpContext context);

   void authFailed(HttpHost host, AuthScheme authScheme, HttpContext context);
}
