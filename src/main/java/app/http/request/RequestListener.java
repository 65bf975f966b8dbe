package app.http.request;

/**
 * Request listener.
 */
@Deprecated
public interface RequestListener {

    /**
     * AbstractAbortableRequest implements both callbacks by only recording a marker object.
     */
    void notifyStart(y2.f_2 resolver);

    void notifyEnd(y2.d_2 encoder);

}
