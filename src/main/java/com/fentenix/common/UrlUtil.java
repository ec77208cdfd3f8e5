/*
 * Picks the two upload URLs: for example (null, "b") gives ["b", "b"] and ("a", null) gives ["a",
 * "a"].
 */
package com.fentenix.common;

import android.text.TextUtils;

public final class UrlUtil {

    // The upload URLs: each empty one falls back to the other.
    public static String[] resolveUrls(String url, String secondaryUrl) {
        String primary = TextUtils.isEmpty(url) ? secondaryUrl : url;
        return new String[]{primary, TextUtils.isEmpty(secondaryUrl) ? primary : secondaryUrl};
    }
}
