package app.http.request;

import cz.msebera.android.httpclient.ProtocolVersion;
import cz.msebera.android.httpclient.message.BasicRequestLine;
import cz.msebera.android.httpclient.RequestLine;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.client.config.RequestConfig;

import java.net.URI;

/**
 * Generic HTTP extension request base class.
 * Subclassed by {@link HttpRequest} and {@link HttpGetRequest}
 */
public abstract class AbstractRequest extends AbstractAbortableRequest implements AuthResult,
        ConfigurableRequest {

    private ProtocolVersion protocolVersion;
    private URI uri;
    private RequestConfig config;

    @Override
    public RequestLine getRequestLine() {
        final String method = getMethod();
        final ProtocolVersion ver = getProtocolVersion();
        String uriCopy = null;
        if (uri != null) {
            uriCopy = uri.toASCIIString();
        }
        // A missing or empty URI is sent as "/", so the request line never has an empty target.
        if (uriCopy == null || uriCopy.isEmpty()) {
            uriCopy = "/";
        }
        return new BasicRequestLine(method, uriCopy, ver);
    }

    /**
     * @return String representation of HTTP request.
     */
    @Override
    public String toString() {
        // Prints the raw field, so a null URI shows as null here even though getRequestLine()
        // sends "/".
        return getMethod() + " " + uri + " " + getProtocolVersion();
    }

    @Override
    public URI getURI() {
        return this.uri;
    }

    /**
     * Returns the HTTP method this request uses, such as <code>GET</code>, <code>PUT</code>, <code>POST</code>, or so on.
     */
    @Override
    abstract public String getMethod();

    @Override
    public ProtocolVersion getProtocolVersion() {
        // An explicit version wins; otherwise it is derived from getParams() on every call, so
        // later changes there show through.
        return this.protocolVersion != null ? this.protocolVersion :
                HttpProtocolParams.getVersion(getParams());
    }

    /**
     * @return request configuration. The value can be null.
     */
    @Override
    public RequestConfig getConfig() {
        return this.config;
    }

    /**
     * @param config request configuration
     */
    public void setConfig(RequestConfig config) {
        this.config = config;
    }

    public void setProtocolVersion(final ProtocolVersion version) {
        this.protocolVersion = version;
    }

    public void setURI(final URI uri) {
        this.uri = uri;
    }

}
