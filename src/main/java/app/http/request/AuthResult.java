package app.http.request;

import com.elvalio.http.m_2;

import java.net.URI;

/**
 * RequestBuilder.fromRequest takes the URI object from this interface instead of parsing the
 * request line.
 */
public interface AuthResult extends m_2 {

    URI getURI();

    String getMethod();

    boolean isAborted();

}
