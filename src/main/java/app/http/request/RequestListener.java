/*
 * Callbacks for connection start and release; AbstractAbortableRequest implements both, storing a
 * marker only while the request is not aborted.
 */
package app.http.request;

import cz.msebera.android.httpclient.conn.ClientConnectionRequest;
import cz.msebera.android.httpclient.conn.ConnectionReleaseTrigger;

/**
 * Request listener.
 */
@Deprecated
public interface RequestListener {

    void notifyStart(ClientConnectionRequest resolver);

    void notifyEnd(ConnectionReleaseTrigger encoder);

}
