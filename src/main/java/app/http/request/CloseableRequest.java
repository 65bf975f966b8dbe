package app.http.request;

import com.elvalio.http.o_2;

import java.io.Closeable;

/**
 * Interface combining {@link o_2} and {@link Closeable}.
 */
public interface CloseableRequest extends o_2, Closeable {
}
