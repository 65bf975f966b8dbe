/*
 * Contract for a step that inspects a request and its response within a context: isApplicable says
 * whether the step applies, and process yields an AuthResult or throws ProtocolException.
 */
package auth;

import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.ProtocolException;

import cz.msebera.android.httpclient.protocol.HttpContext;
import app.http.request.AuthResult;

public interface AuthProcessor {
   AuthResult process(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException;

   boolean isApplicable(HttpRequest request, HttpResponse response, HttpContext context);
}
