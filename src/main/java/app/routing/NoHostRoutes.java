package app.routing;

import com.elvalio.http.HttpHost;
import com.elvalio.http.conn.routing.HttpRoute;

/**
 * A collection of reusable `NoHost` instances.
 */
@Deprecated
public class NoHostRoutes {

    public final static HttpHost noHost;

    public final static HttpRoute noHostRoute;

    static {
        // Port 0 and the "no-host" scheme mark a placeholder host; both instances are shared
        // statically.
        noHost = new HttpHost("127.0.0.255", 0, "no-host");
        noHostRoute = new HttpRoute(noHost);
    }

}
