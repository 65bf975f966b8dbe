/*
 * Copies an existing request into a mutable builder and turns it back into a new AuthResult.
 * fromRequest is the only way shown to get a builder, because the constructor is package-private;
 * it reads the method, version, headers, URI and config, and splits a body into either form
 * parameters or a raw entity. build() then turns the parameters into a form body or query string
 * and picks CustomRequest or CustomEntityRequest, depending on whether an entity results. setUri
 * may replace the URI between the two calls.
 */
package app.http.request;

import cz.msebera.android.httpclient.ProtocolVersion;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.message.HeaderGroup;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Builder for {@link AuthResult} instances.
 */
public class RequestBuilder {

    private String method;
    private Charset charset;

    private ProtocolVersion version;
    private URI uri;
    private HeaderGroup headerGroup;

    private HttpEntity entity;
    private List<NameValuePair> parameters;
    private RequestConfig config;

    /**
     * Charset defaults to UTF-8; method stays null until fromRequest copies one.
     */
    RequestBuilder() {
        super();
        this.charset = Consts.UTF_8;
        this.method = null;
    }

    /**
     * The request line is read twice, once for the method and once for the version. The header
     * group is cleared before the copy, so only the source's headers are kept.
     */
    public static RequestBuilder fromRequest(final cz.msebera.android.httpclient.HttpRequest request) {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.method = request.getRequestLine().getMethod();
        requestBuilder.version = request.getRequestLine().getProtocolVersion();
        if (requestBuilder.headerGroup == null) {
            requestBuilder.headerGroup = new HeaderGroup();
        }
        requestBuilder.headerGroup.clear();
        requestBuilder.headerGroup.setHeaders(request.getAllHeaders());
        requestBuilder.parameters = null;
        requestBuilder.entity = null;
        // Only entity-enclosing requests are inspected. A body whose MIME type is
        // application/x-www-form-urlencoded is parsed into name/value pairs, and any other body is
        // kept as it is. A form body that parses to no pairs, or fails with IOException, leaves
        // both parameters and entity null.
        if (request instanceof HttpEntityEnclosingRequest) {
            final HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            final ContentType contentType = ContentType.get(entity);
            if (contentType != null && contentType.getMimeType().equals(
                    ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
                try {
                    final List<NameValuePair> formParams = URLEncodedUtils.parse(entity);
                    if (!formParams.isEmpty()) {
                        requestBuilder.parameters = formParams;
                    }
                } catch (IOException ignore) {
                }
            } else {
                requestBuilder.entity = entity;
            }
        }

        // For an AuthResult the URI object is taken as it is. Any other request has its
        // request-line URI string parsed by URI.create, which throws IllegalArgumentException on
        // invalid syntax.
        requestBuilder.uri = request instanceof AuthResult ? ((AuthResult) request).getURI() : URI
                .create(request.getRequestLine().getUri());

        // Non-configurable requests get a null config, which build() passes on unchanged.
        if (request instanceof ConfigurableRequest) {
            requestBuilder.config = ((ConfigurableRequest) request).getConfig();
        } else {
            requestBuilder.config = null;
        }
        return requestBuilder;
    }

    /**
     * Parameters become a form entity only for POST or PUT without an entity; in every other case
     * they are passed to a URIBuilder to rebuild the URI.
     */
    public AuthResult build() {
        // A missing URI becomes "/", so the URIBuilder below and setURI always get a value.
        URI uriNotNull = this.uri != null ? this.uri : URI.create("/");
        HttpEntity entityCopy = this.entity;
        if (this.parameters != null && !this.parameters.isEmpty()) {
            // Example: POST with parameters a=1 and no entity gives a UrlEncodedFormEntity body
            // "a=1". GET with the same parameters on /x gives /x?a=1. A null method matches
            // neither POST nor PUT, so its parameters go to the query string.
            if (entityCopy == null && ("POST".equalsIgnoreCase(this.method)
                    || "PUT".equalsIgnoreCase(this.method))) {
                entityCopy = new UrlEncodedFormEntity(this.parameters,
                        this.charset != null ? this.charset : HTTP.DEF_CONTENT_CHARSET);
            } else {
                // If URIBuilder rejects the URI, uriNotNull keeps its previous value and the
                // parameters are dropped.
                try {
                    final URIBuilder uriBuilder = new URIBuilder(uriNotNull);
                    uriBuilder.setCharset(this.charset);
                    uriBuilder.addParameters(this.parameters);
                    uriNotNull = uriBuilder.build();
                } catch (final URISyntaxException ignore) {
                    // do not modify URI
                }
            }
        }

        AbstractRequest result;
        // The request class is chosen only by whether an entity exists, not by the method, so a
        // GET can come back as an entity-enclosing request.
        if (entityCopy == null) {
            result = new RequestBuilder.CustomRequest(this.method);
        } else {
            final RequestBuilder.CustomEntityRequest request = new RequestBuilder.CustomEntityRequest(
                    this.method);
            request.setEntity(entityCopy);
            result = request;
        }
        // A null version is stored as null, so AbstractRequest.getProtocolVersion falls back to
        // the version in the request's params.
        result.setProtocolVersion(this.version);
        result.setURI(uriNotNull);
        // Headers are copied only when a header group exists; after fromRequest it always does.
        if (this.headerGroup != null) {
            result.setHeaders(this.headerGroup.getAllHeaders());
        }
        result.setConfig(this.config);
        return result;
    }

    public RequestBuilder setUri(final URI uri) {
        this.uri = uri;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("RequestBuilder [method=").append(this.method).append(", charset=").append(
                this.charset).append(", version=").append(this.version).append(", uri=").append(
                this.uri).append(", headerGroup=").append(this.headerGroup).append(", entity=")
                .append(this.entity).append(", parameters=").append(this.parameters).append(
                        ", config=").append(this.config).append("]");
        return builder.toString();
    }

    /**
     * Plain request whose method name is whatever string the builder held, including null.
     */
    static class CustomRequest extends AbstractRequest {

        private final String method;

        CustomRequest(final String method) {
            super();
            this.method = method;
        }

        @Override
        public String getMethod() {
            return this.method;
        }

    }

    /**
     * Entity-enclosing request with a caller-chosen method name; build() sets its entity before
     * returning it.
     */
    static class CustomEntityRequest extends HttpRequest {

        private final String method;

        CustomEntityRequest(final String method) {
            super();
            this.method = method;
        }

        @Override
        public String getMethod() {
            return this.method;
        }

    }

}
