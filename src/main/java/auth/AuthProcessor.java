package auth;

import com.elvalio.http.HttpRequest;
import com.elvalio.http.HttpResponse;
import com.elvalio.http.ProtocolException;

import context.HttpContext;
import results.AuthResult;

public interface AuthProcessor {
   AuthResult process(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException;

   boolean isApplicable(HttpRequest request, HttpResponse response, HttpContext context);
}
