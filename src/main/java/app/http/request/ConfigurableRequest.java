package app.http.request;

/**
 * This interface can be implemented by requests that carry a request configuration.
 */
public interface ConfigurableRequest {

    /**
     * Returns the request configuration.
     *
     * @return request configuration
     */
    r2.a_2 getConfig();
}
