/*
 * Keeps one process-wide Volley request queue, built lazily from the application context, and adds
 * requests to it. getInstance must be called before getRequestQueue or addRequest, because those
 * static methods build the queue from the static context that getInstance stores. The two nested
 * classes hand certificate and hostname checks to the platform defaults, looking those defaults up
 * again on every call.
 */
package com.fentenix.service.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class RequestManager {
    private static RequestManager instance;
    private static RequestQueue requestQueue;
    private static Context context;

    /**
     * Stores the application context rather than the caller's, so an Activity passed in is not
     * held by the static field, then builds the queue at once.
     */
    private RequestManager(Context ctx) {
        context = ctx.getApplicationContext();
        requestQueue = getRequestQueue();
    }

    public static synchronized RequestManager getInstance(Context ctx) {
        // The context is filled even when an instance already exists, so a queue built later still
        // has a context.
        if (context == null) {
            context = ctx.getApplicationContext();
        }
        if (instance == null) {
            instance = new RequestManager(ctx);
        }
        return instance;
    }

    /**
     * Not synchronized, so the lazy build here relies on getInstance having set the context first.
     */
    public static RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public static void addRequest(Request req) {
        getRequestQueue().add(req);
    }

    /**
     * Checks certificates against the platform's default trust store.
     */
    static final class PlatformTrustManager implements TrustManager, X509TrustManager {

        /**
         * Each check looks up the default manager again rather than caching one.
         */
        public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        /**
         * getAcceptedIssuers cannot throw a checked exception, so a lookup failure becomes an
         * empty issuer list.
         */
        public final X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }

        /**
         * Initializing the factory with a null KeyStore selects the system's default trust store;
         * the first X509TrustManager it returns is used, and security exceptions are wrapped so
         * callers see CertificateException.
         */
        private static X509TrustManager platformTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager manager : factory.getTrustManagers()) {
                    if (manager instanceof X509TrustManager) {
                        return (X509TrustManager) manager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No X509TrustManager available");
        }
    }

    static final class DefaultHostnameVerifier implements HostnameVerifier {

        /**
         * The default verifier is read at call time, so a default replaced later through
         * HttpsURLConnection applies here too.
         */
        public final boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }
}
