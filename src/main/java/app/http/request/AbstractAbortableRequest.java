package app.http.request;

import com.elvalio.http.m_2;
import com.elvalio.http.message.HeaderGroup;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Basic implementation of an HTTP request that keeps track of whether it has been aborted.
 */
public abstract class AbstractAbortableRequest extends k3.a_2 implements RequestListener,
        Cloneable, m_2 {

    private final AtomicBoolean aborted;
    private final AtomicReference<Object> cancellable;

    @Override
    @Deprecated
    public void notifyStart(final y2.f_2 resolver) {
        // A fresh marker is stored only while the request is not aborted; once aborted, the last
        // marker stays.
        final Object abortableSingleton = new Object() { };
        if (!this.aborted.get()) {
            this.cancellable.set(abortableSingleton);
        }
    }

    @Override
    @Deprecated
    public void notifyEnd(final y2.d_2 encoder) {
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
        // c and d are reassigned so the clone does not hold the original's references to them;
        // aborted and cancellable are not reassigned.
        clone.c = (HeaderGroup) com.google.android.material.internal.d_2.b(this.c);
        clone.d = (com.elvalio.http.params.c_2) com.google.android.material.internal.d_2.b(this.d);
        return clone;
    }

    public boolean isAborted() {
        return this.aborted.get();
    }

}
