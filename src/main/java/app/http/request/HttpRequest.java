package app.http.request;

import com.elvalio.http.r_2;

/**
 * Generic HTTP request entity enclosing request.
 * Base class used to {@link HttpPostRequest}
 */
public abstract class HttpRequest extends AbstractRequest implements com.elvalio.http.j_2 {

    private com.elvalio.http.i_2 entity;

    public HttpRequest() {
        super();
    }

    @Override
    public com.elvalio.http.i_2 a() {
        return this.entity;
    }

    /**
     * Assigns entity content to the request.
     */
    public void setEntity(final com.elvalio.http.i_2 entity) {
        this.entity = entity;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        HttpRequest clone = (HttpRequest) super.clone();

        if (this.entity != null) {
            // Only a non-null entity is replaced; a null entity stays null in the clone.
            clone.entity = (com.elvalio.http.i_2) com.google.android.material.internal.d_2.b(this.entity);
        }
        return clone;
    }

    @Override
    public boolean d() {
        r_2 expect = j("Expect");
        return expect != null && "100-continue".equalsIgnoreCase(expect.getValue());
    }

}
