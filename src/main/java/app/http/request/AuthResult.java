/*
 * Request contract whose URI RequestBuilder.fromRequest reads directly, without parsing.
 */
package app.http.request;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import java.net.URI;

public interface AuthResult extends HttpUriRequest {

    URI getURI();

    String getMethod();

    boolean isAborted();

}
