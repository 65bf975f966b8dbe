package app.http.request;

import cz.msebera.android.httpclient.HttpResponse;

import java.io.Closeable;

/**
 * Interface combining {@link HttpResponse} and {@link Closeable}.
 */
public interface CloseableRequest extends HttpResponse, Closeable {
}
