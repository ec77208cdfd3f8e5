package com.fentenix.service.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class RequestManager$1 implements HostnameVerifier {

	/**
	 * Defers to whatever default hostname verifier HttpsURLConnection currently has.
	 */
	public final boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
