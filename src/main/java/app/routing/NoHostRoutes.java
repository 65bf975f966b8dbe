/*
 * Shared host and route constants for a target with no real host.
 */
package app.routing;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.conn.routing.HttpRoute;

/**
 * A collection of reusable `NoHost` instances.
 */
@Deprecated
public class NoHostRoutes {

    public final static HttpHost noHost;

    public final static HttpRoute noHostRoute;

    static {
        // Built once when the class loads, and the route wraps this same HttpHost instance.
        noHost = new HttpHost("127.0.0.255", 0, "no-host");
        noHostRoute = new HttpRoute(noHost);
    }

}
