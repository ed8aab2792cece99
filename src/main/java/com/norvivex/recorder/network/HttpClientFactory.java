package com.norvivex.recorder.network;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds the HTTPS clients for the recorder, gate and record servers. TLS trusts the certificates
 * of the JDK trust store settings (javax.net.ssl.trustStore, javax.net.ssl.trustStorePassword),
 * or the JDK's own ones when those are not set.
 */
public class HttpClientFactory {
    private static final HttpClientFactory INSTANCE = new HttpClientFactory();

    public static HttpClientFactory getInstance() {
        return INSTANCE;
    }

    public CloseableHttpClient build() {
        return HttpClients.createSystem();
    }
}
