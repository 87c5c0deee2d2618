package com.brivelor.cloud.storage.engine;

import android.net.SSLCertificateSocketFactory;

import com.brivelor.cloud.storage.utils.Log;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpClient factory class.
 */
public class _HttpClientFactory {
    private static final String TAG = "_HttpClientFactory";
    /**
     * Static, so one client is built once and shared by every factory instance; createClient
     * locks the class, so two instances can't both build it.
     */
    private static HttpClient HTTP_CLIENT;

    /**
     * Return constructed HttpClient class. If previous HttpClient instance was
     * already constructed, the instance will be returned.
     *
     * @return HttpClient instance.
     */


    public static synchronized HttpClient createClient() {

        // On reuse, expired connections and those idle over 5 seconds are closed first. With stale
        // checking turned off below, this is the only step here that drops long-idle pooled
        // connections before they are handed out.
        if (HTTP_CLIENT != null){
            // The cast holds because the client is only ever built with a
            // ThreadSafeClientConnManager.
            ThreadSafeClientConnManager mgr = (ThreadSafeClientConnManager) HTTP_CLIENT
                    .getConnectionManager();

            int connInPool = mgr.getConnectionsInPool();
            Log.v(TAG, "in conn pool: "+ connInPool);

            mgr.closeExpiredConnections();
            mgr.closeIdleConnections(5, TimeUnit.SECONDS);

            return HTTP_CLIENT;
        }

        HttpParams hparams = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(hparams, false);
        HttpConnectionParams.setConnectionTimeout(hparams, 30 * 1000);
        HttpConnectionParams.setSocketBufferSize(hparams, 8192);
        // Redirects are not followed, so a 3xx reaches the caller's response handling unchanged.
        HttpClientParams.setRedirecting(hparams, false);

        // number of connection
        ConnManagerParams.setMaxTotalConnections(hparams, 10);

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final int sslhandshakeTimeoutMillis = 30000;
        // use default SSL config
        schemeRegistry.register(new Scheme("https",SSLCertificateSocketFactory.getHttpSocketFactory(sslhandshakeTimeoutMillis, null),443));

        // At most 10 connections in total across all threads sharing this client. The connect and
        // SSL handshake timeouts are both 30 seconds.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(hparams, schemeRegistry);

        HTTP_CLIENT = new DefaultHttpClient(cm, hparams);

        return HTTP_CLIENT;
    }

}
