package app.http.request;

import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.message.HeaderGroup;
import cz.msebera.android.httpclient.message.AbstractHttpMessage;
import cz.msebera.android.httpclient.conn.ClientConnectionRequest;
import cz.msebera.android.httpclient.client.utils.CloneUtils;
import cz.msebera.android.httpclient.conn.ConnectionReleaseTrigger;
import cz.msebera.android.httpclient.params.HttpParams;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Basic implementation of an HTTP request that keeps track of whether it has been aborted.
 */
public abstract class AbstractAbortableRequest extends AbstractHttpMessage implements RequestListener,
        Cloneable, HttpRequest {

    private final AtomicBoolean aborted;
    private final AtomicReference<Object> cancellable;

    @Override
    @Deprecated
    public void notifyStart(final ClientConnectionRequest resolver) {
        // A fresh marker is stored only while the request is not aborted; once aborted, the last
        // marker stays.
        final Object abortableSingleton = new Object() { };
        if (!this.aborted.get()) {
            this.cancellable.set(abortableSingleton);
        }
    }

    @Override
    @Deprecated
    public void notifyEnd(final ConnectionReleaseTrigger encoder) {
        final Object abortableSingleton = new Object() { };
        if (!this.aborted.get()) {
            this.cancellable.set(abortableSingleton);
        }
    }

    /**
     * Starts not aborted and with no marker recorded.
     */
    protected AbstractAbortableRequest() {
        super();
        this.aborted = new AtomicBoolean(false);
        this.cancellable = new AtomicReference<Object>(null);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        final AbstractAbortableRequest clone = (AbstractAbortableRequest) super.clone();
        // headergroup and params are reassigned so the clone does not hold the original's
        // references to them;
        // aborted and cancellable are not reassigned.
        clone.headergroup = (HeaderGroup) CloneUtils.cloneObject(this.headergroup);
        clone.params = (HttpParams) CloneUtils.cloneObject(this.params);
        return clone;
    }

    /**
     * Marks the request aborted (HttpUriRequest); the recorded marker stays.
     */
    public void abort() {
        this.aborted.set(true);
    }

    public boolean isAborted() {
        return this.aborted.get();
    }

}
