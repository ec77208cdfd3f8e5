/*
 * Shows the selected channel's payment page in a WebView and watches its navigation for result
 * URLs. createContentView needs the current order from PaySession and titles the screen from the
 * pay type named by the "paytype" extra. It then loads the PaySession channel URL by GET or POST,
 * depending on the channel type. WebPageClient checks each navigated URL against the success,
 * pending and failure prefixes stored in PrefsStore. Success and pending hand off to
 * PayFlowHandler polling, while failure reports to the merchant callback and closes the screen.
 * onDestroy detaches and destroys the WebView and tracks a close event with the channel id.
 */
package com.talvaren.lib.activities;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.interfaces.TalvaRenPay;
import com.talvaren.lib.model.PayChannel;
import com.talvaren.lib.model.PayType;
import com.talvaren.lib.network.PayApiClient;
import com.talvaren.lib.network.PayFlowHandler;
import com.talvaren.lib.session.PaySession;
import com.talvaren.lib.utils.EventTracker;
import com.talvaren.lib.utils.PrefsStore;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class WebActivity extends TalvaRenBaseActivity implements View.OnClickListener {
    private WebView webView;
    /**
     * Holds the channel id from PayChannel, which the open and close events report. It is not the
     * "paytype" extra read into the local variable of the same name.
     */
    private int payType;
    private PayType payChannelInfo;
    private String currentUrl;

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected final View createContentView(ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(this);
        int rsid = ResourceUtils.getLayout(this, "talvaren_layout_help_activity");

        View rootView = inflater.inflate(rsid, parent);

        int payType = getIntent().getIntExtra("paytype", -1);

        PayApiClient payApiClient = PaySession.getInstance().getOrder();
        // Without an order there is nothing to pay, so the activity finishes. The WebView is never
        // created in that case, and onDestroy finds it null.
        if (payApiClient == null) {
            finish();
            return rootView;
        }

        payChannelInfo = payApiClient.findPayType(payType);
        titleBar.getLeftImage().setVisibility(View.VISIBLE);
        titleBar.getLeftImage().setOnClickListener(this);
        titleBar.getTitleView().setVisibility(View.VISIBLE);
        if (payChannelInfo != null) {
            titleBar.setTitle(payChannelInfo.getPayTypeName() + " " + getString(ResourceUtils.getString(this, "talvaren_str_pay")));
        }

        WebActivity activity = this;

        LinearLayout helpViewLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId(activity, "helpview_layout"));
        // The WebView is created in code and added to the layout, which is why onDestroy removes
        // it from its parent before destroying it.
        webView = new WebView(activity);
        helpViewLayout.addView(webView);
        WebSettings settings = webView.getSettings();

        settings.setBuiltInZoomControls(true);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);

        settings.setPluginState(WebSettings.PluginState.ON);

        // CookieSyncManager has to be created before its getInstance is called for the sync.
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setBlockNetworkImage(true);// 先设置为true不显示图片
        // 设置缓存
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new WebPageClient(activity));
        PayChannel payChannel = PaySession.getInstance().getPayChannel();
        if (payChannel != null) {

            String url = payChannel.getUrl();
            String type = payChannel.getType();
            // An empty URL or any type other than "GET" or "POST" loads nothing, but event 10400
            // is still tracked.
            if (!TextUtils.isEmpty(url) && "GET".equals(type)) {
                webView.loadUrl(url);
            } else if (!TextUtils.isEmpty(url) && "POST".equals(type)) {
                byte param[] = payChannel.getParams();
                webView.postUrl(url, param);
            }
            Map<String, String> map = new HashMap<String, String>();
            // Stays 0 when there is no channel, and onDestroy then reports 0.
            this.payType = payChannel.getPayChannel();
            map.put("paychannel", this.payType + "");
            EventTracker.track("10400", map);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * WebPageClient is an inner, non-static class, so calls such as getIntent below go to the
     * enclosing WebActivity.
     */
    private class WebPageClient extends WebViewClient {
        private WeakReference<WebActivity> activityRef;

        public WebPageClient(WebActivity activity) {
            activityRef = new WeakReference<>(activity);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WebActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Network images, blocked while the page loads, are allowed again once each page
            // finishes.
            activity.webView.getSettings().setBlockNetworkImage(false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (activityRef == null) {
                return false;
            }
            final WebActivity activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            try {
                final String sessionId;
                sessionId = PaySession.getInstance().getOrder().getSessionId();

                PrefsStore pst = new PrefsStore(activity);
                String cksuccess = pst.getString("cksuccess", "");
                String ckfailure = pst.getString("ckfailure", "");
                String ckpengding = pst.getString("ckpengding", "");
                // Success and pending both start result polling for the session on the handler's
                // thread. Failure reports code 999 to the merchant callback, if set, and closes the
                // screen. Any exception, including a missing order, is only logged.
                if (url.startsWith(cksuccess) || url.startsWith(ckpengding)) {

                    // The pay type is read again from the enclosing activity's intent rather than
                    // from the field, so polling gets the extra's value.
                    final PayFlowHandler payFlowHandler = new PayFlowHandler(activity, getIntent().getIntExtra("paytype", -1));
                    payFlowHandler.handler.post(new Runnable() {
                    	@Override
						public void run() {
                        PayApiClient.queryResult(activity, sessionId, PaySession.getInstance().getOrderNo(), payFlowHandler.newPollingListener(sessionId));
                    	}
                    });
                } else if (url.startsWith(ckfailure)) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("requestCode", "999");
                    map.put("resultInfo", ResourceUtils.getStringValue(activity, "talvaren_toast_payorder_failure"));
                    EventTracker.track("10002", map);

                    if (TalvaRenPay.getResultCallback() != null) {
                        TalvaRenPay.getResultCallback().onPayResult(TalvaRenPay.PAY_FAIL_DEFAULT, ResourceUtils.getStringValue(activity, "talvaren_toast_payorder_failure"));
                    }
                    activity.finish();
                } else {
                    currentUrl = url;
                    // Only a URL that matched none of the prefixes is loaded; the success, pending
                    // and failure branches leave the page as it is.
                    view.loadUrl(currentUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns true in every branch, including after an exception, so the WebView never
            // loads a URL on its own; only the final else branch loads one.
            return true;
        }
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == ResourceUtils.getId(this, "title_leftimg")) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // webView is still null when createContentView returned early for lack of an order.
        if (webView != null) {
            webView.removeAllViews();

            ViewGroup parent = (ViewGroup) webView.getParent();

            if (parent != null) {
                parent.removeView(webView);
            }
            webView.setTag(null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
        // The close event is tracked after super.onDestroy, using the channel id stored in
        // createContentView.
        Map<String, String> map = new HashMap<String, String>();
        map.put("paychannel", this.payType + "");
        EventTracker.track("10401", map);
    }

}
