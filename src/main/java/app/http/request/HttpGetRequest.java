/*
 * GET request with its URI fixed at construction; the String constructor uses URI.create, which
 * throws IllegalArgumentException on invalid syntax.
 */
package app.http.request;

import java.net.URI;

/**
 * HTTP GET request.
 */
public class HttpGetRequest extends AbstractRequest {

    public HttpGetRequest(final String uri) {
        super();
        setURI(URI.create(uri));
    }

    public HttpGetRequest(final URI uri) {
        super();
        setURI(uri);
    }

    @Override
    public String getMethod() {
        return "GET";
    }

}
