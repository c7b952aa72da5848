/*
 * Serves the given handler over HTTPS on the loopback address at port 443, using the key store in
 * target/test-host.p12 both as the server's key material and as the client's trust. While open, it
 * also makes that trust the JVM-wide default for HttpsURLConnection, and close puts the earlier
 * default back and stops the server. The constructor starts the server, so it belongs in a
 * try-with-resources around the code that fetches. Binding port 443 throws if the port is taken or
 * cannot be bound.
 */
package com.dorvivio.onehelm.mobile.speech;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The model host on this machine: the test JVM's hosts file (-Djdk.net.hosts.file) points
 * huggingface.co here, and HTTPS on port 443 uses the build's throwaway certificate, which the
 * client trusts while the host is open.
 */
final class ModelHost implements AutoCloseable {
    private final HttpsServer server;
    /**
     * The field initializer runs before the constructor body replaces the default, so this holds
     * whatever factory was in place before the host opened.
     */
    private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    ModelHost(HttpHandler handler) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/test-host.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Feeding the same store to the trust managers makes a client using this context accept
        // the store's own certificate, with no separate trust store.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.start();
        // This runs only after the server has started, so if any earlier step throws, the JVM-wide
        // default is left as it was.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @Override
    public void close() {
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
        // A delay of 0 closes open exchanges at once instead of waiting for them to finish.
        server.stop(0);
    }
}
