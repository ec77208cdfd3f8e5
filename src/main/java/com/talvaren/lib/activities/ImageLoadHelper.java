package com.talvaren.lib.activities;

import android.app.Activity;
import android.content.Context;

import com.android.volley.toolbox.ImageLoader;
import com.talvaren.volley.toolbox.LruImageCache;
import com.android.volley.toolbox.NetworkImageView;
import com.fentenix.service.network.RequestManager;

import java.lang.ref.WeakReference;

/**
 * Static state shared by the library's screens: current activity, transaction and channel ids,
 * payMode and request settings.
 */
public final class ImageLoadHelper {
    public static WeakReference<Activity> currentActivity;

    public static int payMode = 1;

    public static String transId;
    public static int channelId;
    public static String appId;

    public static int timeoutMillis = 3000;
    public static int retryCount = 5;
    public static String statsUrl = "http://203.0.113.10:8091/useractive";
    public static String gatewayUrl = "https://pay.gateway.example/pay/v1/";
    // Base64 X.509 DER public key of the gateway, used to send it the AES key
    public static String gatewayPublicKey = "";

    public static void loadImage(Context paramContext, NetworkImageView paramNetworkImageView, String paramString) {
        RequestManager.getInstance(paramContext);
        // A new ImageLoader on each call, all sharing one request queue and
        // LruImageCache.instance().
        ImageLoader localImageLoader = new ImageLoader(RequestManager.getRequestQueue(), LruImageCache.instance());
        paramNetworkImageView.setImageUrl(paramString, localImageLoader);

    }
}
