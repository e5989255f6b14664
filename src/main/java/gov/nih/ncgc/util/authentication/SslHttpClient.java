package gov.nih.ncgc.util.authentication;

import gov.nih.ncgc.rnai.apps.viewer.Config;
import gov.nih.ncgc.rnai.data.Constants;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClients;

/**
 * HTTPS access to the RNAi web services.
 */
public class SslHttpClient {

    /**
     * A client that takes its TLS setup (trust store, key store, protocols) from the JVM's system
     * properties.
     */
    public static HttpClient getHttpClient() {
        return HttpClients.createSystem();
    }

    /**
     * Adds the session's auth token, from Config, to the request and returns the same request.
     */
    public static HttpRequestBase addAuthenticationHeader(HttpRequestBase request) {
        request.setHeader(Constants.RNAI_AUTH_HEADER, Config.getInstance().getAuthToken());
        return request;
    }
}
