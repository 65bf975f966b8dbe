/*
 * HEAD request with no entity; its URI is fixed at construction and its request line comes from
 * AbstractRequest.
 */
package app.http.request;

import java.net.URI;

/**
 * HTTP HEAD request.
 */
public class HttpHeadRequest extends AbstractRequest {

    public HttpHeadRequest(final URI uri) {
        super();
        setURI(uri);
    }

    @Override
    public String getMethod() {
        return "HEAD";
    }

}
