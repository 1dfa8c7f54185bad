package app.http.cache.internal.net.ssl.verify;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class HostnameVerifierAdapter implements HostnameVerifier {
    public final HostnameVerifier delegate;

    public HostnameVerifierAdapter() {
        // The default is read once, here; a default set after construction is not seen by this
        // instance.
        HostnameVerifier current = HttpsURLConnection.getDefaultHostnameVerifier();
        // A previous install already wrapped the default; take its delegate instead of chaining.
        if (current instanceof HostnameVerifierAdapter) {
            current = ((HostnameVerifierAdapter) current).delegate;
        }
        delegate = current;
    }

    // Checks stay exactly as strict as the verifier this one replaced.
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return delegate.verify(hostname, session);
    }
}
