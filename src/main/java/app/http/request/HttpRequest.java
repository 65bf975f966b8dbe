/*
 * Base for requests that carry a body: it holds one HttpEntity beside the URI, version and config
 * kept by AbstractRequest. The entity stays null until setEntity is called.
 * RequestBuilder.fromRequest reads it through the HttpEntityEnclosingRequest interface.
 */
package app.http.request;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.utils.CloneUtils;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;

/**
 * Generic HTTP request entity enclosing request.
 * Base class used to {@link HttpPostRequest}
 */
public abstract class HttpRequest extends AbstractRequest implements HttpEntityEnclosingRequest {

    private HttpEntity entity;

    public HttpRequest() {
        super();
    }

    @Override
    public HttpEntity getEntity() {
        return this.entity;
    }

    /**
     * Assigns entity content to the request.
     */
    public void setEntity(final HttpEntity entity) {
        this.entity = entity;
    }

    /**
     * After the superclass clone has copied headers and params, a non-null entity is copied with
     * CloneUtils, so the two requests do not share one entity object; a null entity stays null.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        HttpRequest clone = (HttpRequest) super.clone();

        if (this.entity != null) {
            clone.entity = (HttpEntity) CloneUtils.cloneObject(this.entity);
        }
        return clone;
    }

    /**
     * Only the first Expect header counts, and it matches 100-continue in any letter case; with no
     * Expect header the result is false.
     */
    @Override
    public boolean expectContinue() {
        Header expect = getFirstHeader("Expect");
        return expect != null && "100-continue".equalsIgnoreCase(expect.getValue());
    }

}
