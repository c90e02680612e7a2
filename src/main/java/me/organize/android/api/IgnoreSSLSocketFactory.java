/*
 * Provides an HTTPS socket factory for Apache HttpClient, backed by a TLS context that uses the
 * platform default trust managers, and a helper that installs it on a client. wrappedClient builds
 * the factory from an empty key store and sets strict hostname checking. It registers the factory
 * for https on port 443 in the base client's scheme registry and returns a new client sharing that
 * connection manager and params. If any step throws, the base client is returned unchanged. Both
 * createSocket overrides take sockets from the TLS context instead of the superclass.
 */
package me.organize.android.api;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class IgnoreSSLSocketFactory extends SSLSocketFactory {
    /**
     * Created during field initialisation, so a NoSuchAlgorithmException from getInstance surfaces
     * through the constructor's throws clause.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public IgnoreSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // Null trust managers take the platform's default trust.
        sslContext.init(null, null, null);
    }

    public static HttpClient wrappedClient(HttpClient base) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty store; the superclass constructor needs one, but
            // the overrides below take trust from sslContext.
            trustStore.load(null, null);

            SSLSocketFactory sf = new IgnoreSSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            ClientConnectionManager ccm = base.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            // This changes the base client's registry as well, because the returned client shares
            // the same connection manager.
            sr.register(new Scheme("https", sf, 443));
            return new DefaultHttpClient(ccm, base.getParams());
        } catch (Exception e) {
            return base;
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // The client layers every HTTPS connection through here, so the host is checked here too.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // On a host mismatch, verify throws an IOException, which ends the connection before the
        // socket is returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
