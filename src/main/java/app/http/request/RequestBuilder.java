package app.http.request;

import com.elvalio.http.ProtocolVersion;
import com.elvalio.http.entity.ContentType;
import com.elvalio.http.m_2;
import com.elvalio.http.message.HeaderGroup;
import com.elvalio.http.r_2;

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

    private com.elvalio.http.i_2 entity;
    private List<r_2> parameters;
    private r2.a_2 config;

    /**
     * Charset defaults to b_2.a; method stays null until fromRequest copies one.
     */
    RequestBuilder() {
        super();
        this.charset = com.elvalio.http.b_2.a;
        this.method = null;
    }

    /**
     * Copies method, version, headers, URI and config from a request. A form-urlencoded entity is
     * turned into parameters instead of kept; if parsing fails or yields no pairs, both parameters
     * and entity stay null, so the body is dropped.
     */
    public static RequestBuilder fromRequest(final m_2 request) {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.method = request.q().getMethod();
        requestBuilder.version = request.q().getProtocolVersion();
        if (requestBuilder.headerGroup == null) {
            requestBuilder.headerGroup = new HeaderGroup();
        }
        requestBuilder.headerGroup.clear();
        requestBuilder.headerGroup.setHeaders(request.k());
        requestBuilder.parameters = null;
        requestBuilder.entity = null;
        if (request instanceof com.elvalio.http.j_2) {
            final com.elvalio.http.i_2 entity = ((com.elvalio.http.j_2) request).a();
            final ContentType contentType = ContentType.get(entity);
            if (contentType != null && contentType.getMimeType().equals(
                    ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
                try {
                    final List<r_2> formParams = w2.d_2.h(entity);
                    if (!formParams.isEmpty()) {
                        requestBuilder.parameters = formParams;
                    }
                } catch (IOException ignore) {
                }
            } else {
                requestBuilder.entity = entity;
            }
        }

        // Requests that are not AuthResult have their request-line URI parsed, which throws on a
        // malformed string.
        requestBuilder.uri = request instanceof AuthResult ? ((AuthResult) request).getURI() : URI
                .create(request.q().getUri());

        if (request instanceof ConfigurableRequest) {
            requestBuilder.config = ((ConfigurableRequest) request).getConfig();
        } else {
            requestBuilder.config = null;
        }
        return requestBuilder;
    }

    /**
     * Parameters become a form entity only for POST or PUT without an entity; in every other case
     * they are passed to w2.b_2 to rebuild the URI.
     */
    public AuthResult build() {
        // A null URI builds as "/".
        URI uriNotNull = this.uri != null ? this.uri : URI.create("/");
        com.elvalio.http.i_2 entityCopy = this.entity;
        if (this.parameters != null && !this.parameters.isEmpty()) {
            if (entityCopy == null && ("POST".equalsIgnoreCase(this.method)
                    || "PUT".equalsIgnoreCase(this.method))) {
                entityCopy = new s2.a_2(this.parameters,
                        this.charset != null ? this.charset : m3.d_2.a);
            } else {
                try {
                    final w2.b_2 uriBuilder = new w2.b_2(uriNotNull);
                    uriBuilder.i(this.charset);
                    uriBuilder.a(this.parameters);
                    uriNotNull = uriBuilder.b();
                } catch (final URISyntaxException ignore) {
                    // do not modify URI
                }
            }
        }

        AbstractRequest result;
        // Without an entity the result is a CustomRequest, which has no entity accessor; otherwise
        // a CustomEntityRequest carries it.
        if (entityCopy == null) {
            result = new RequestBuilder.CustomRequest(this.method);
        } else {
            final RequestBuilder.CustomEntityRequest request = new RequestBuilder.CustomEntityRequest(
                    this.method);
            request.setEntity(entityCopy);
            result = request;
        }
        // A null version makes getProtocolVersion fall back to the derived default.
        result.setProtocolVersion(this.version);
        result.setURI(uriNotNull);
        if (this.headerGroup != null) {
            result.b(this.headerGroup.getAllHeaders());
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
