/*
 * POST request that can carry an entity through HttpRequest; the URI string is parsed with
 * URI.create.
 */
package app.http.request;

import java.net.URI;

/**
 * HTTP POST request.
 */
public class HttpPostRequest extends HttpRequest {

    public HttpPostRequest(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return "POST";
    }

}
