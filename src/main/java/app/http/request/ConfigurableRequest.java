package app.http.request;

import cz.msebera.android.httpclient.client.config.RequestConfig;

/**
 * This interface can be implemented by requests that carry a request configuration.
 */
public interface ConfigurableRequest {

    /**
     * Returns the request configuration.
     *
     * @return request configuration
     */
    RequestConfig getConfig();
}
