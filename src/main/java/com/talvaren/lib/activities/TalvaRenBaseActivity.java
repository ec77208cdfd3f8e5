/*
 * Base class for the pay screens. onCreate registers the activity in ActivityStack, applies the
 * stored language and the pay orientation, sets the shared layout with a title bar and a content
 * container, and then calls the createContentView hook so subclasses can fill that container.
 * onResume calls the onContentReady hook, and onDestroy takes the activity back out of the stack.
 * clearPayState and cancelPay end the whole pay flow: they finish every tracked activity, reset
 * PaySession and drop the result callback.
 */
package com.talvaren.lib.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talvaren.lib.activities.adapter.GridPayTypeAdapter;
import com.talvaren.lib.interfaces.TalvaRenPay;
import com.talvaren.lib.interfaces.TalvaRenResultCallback;
import com.talvaren.lib.network.PlaceholderStrings;
import com.talvaren.lib.session.PaySession;
import com.talvaren.lib.utils.EventTracker;
import com.talvaren.lib.utils.PrefsStore;
import com.talvaren.lib.widgets.TitleBar;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TalvaRenBaseActivity extends Activity {
    private LinearLayout contentView;
    private Toast toast;
    protected TitleBar titleBar;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        com.talvaren.lib.utils.ActivityStack.getInstance();
        com.talvaren.lib.utils.ActivityStack.add(this);
        // An empty stored code sends setLanguage down the device-language branch.
        setLanguage(new PrefsStore(this).getString("UserSelectedLanguageCode", ""));
        setRequestedOrientation(ImageLoadHelper.payMode);
        setContentView(GridPayTypeAdapter.ResourceUtils.getLayout(this, "talvaren_layout_base_activity"));
        this.titleBar = (TitleBar) findViewById(GridPayTypeAdapter.ResourceUtils.getId(this, "titlebar_layout"));
        this.contentView = (LinearLayout) findViewById(GridPayTypeAdapter.ResourceUtils.getId(this, "content_view_layout"));
        // The return value is ignored, so subclasses must inflate their views into the passed
        // container themselves.
        createContentView(this.contentView);
        // A single toast is created once and reused by showToast, so a new message replaces the
        // text of the one already showing.
        if (this.toast == null) {
            this.toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Picks the locale in this order: stored code if supported, US otherwise; with no stored code,
     * the device language if supported, US otherwise. For example a stored "fr" that is in the
     * list gives Locale("fr"), while an unlisted stored code gives Locale.US even when the device
     * language is supported.
     */
    public final void setLanguage(String languageCode) {
        Configuration configuration = getResources().getConfiguration();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        if (!TextUtils.isEmpty(languageCode)) {
            if (isSupportedLanguage(languageCode)) {
                configuration.locale = new Locale(languageCode);
            } else {
                configuration.locale = Locale.US;
            }
        } else {
            String language = Locale.getDefault().getLanguage();
            if (isSupportedLanguage(language)) {
                configuration.locale = new Locale(language);
            } else {
                configuration.locale = Locale.US;
            }
        }
        getResources().updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Case-insensitive match against the supported list; languageCode must not be null.
     */
    public static boolean isSupportedLanguage(String languageCode) {
        String[] supportedLanguages = PlaceholderStrings.placeholders;
        for (String supported : supportedLanguages) {
            // Both sides are upper-cased, so "en" matches a list entry "EN".
            if (supported.toUpperCase().equals(languageCode.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * The default adds nothing, which leaves the container empty.
     */
    protected View createContentView(ViewGroup viewGroup) {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        onContentReady();
    }

    protected void onContentReady() {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Static, so any screen or callback can tear down the whole flow; afterwards getResultCallback
     * yields no callback until one is set again.
     */
    public static void clearPayState() {
        com.talvaren.lib.utils.ActivityStack.getInstance();
        com.talvaren.lib.utils.ActivityStack.finishAll();
        System.gc();
        PaySession.getInstance().reset();
        TalvaRenPay.resultCallback = null;
    }

    /**
     * Reports PAY_CANCEL with the localized cancel message and logs event "10002" with the same
     * values, but only when a callback is registered; the state is cleared either way.
     */
    public final void cancelPay() {
        TalvaRenResultCallback resultCallback = TalvaRenPay.getResultCallback();
        if (resultCallback != null) {
            Map hashMap = new HashMap();
            hashMap.put("requestCode", String.valueOf(TalvaRenPay.PAY_CANCEL));
            hashMap.put("resultInfo", GridPayTypeAdapter.ResourceUtils.getStringValue(this, "talvaren_toast_user_cancel"));
            EventTracker.track("10002", hashMap);
            TalvaRenPay.getResultCallback().onPayResult(TalvaRenPay.PAY_CANCEL, GridPayTypeAdapter.ResourceUtils.getStringValue(this, "talvaren_toast_user_cancel"));
        }
        clearPayState();
    }

    public final void showToast(String message) {
        this.toast.setText(message);
        this.toast.setGravity(Gravity.CENTER, 0, 0);
        this.toast.setDuration(Toast.LENGTH_SHORT);
        this.toast.show();
    }

    @Override
    protected void onDestroy() {
        if (this.toast != null) {
            this.toast.cancel();
        }
        // Keeps the shared activity list from holding this destroyed activity.
        if (com.talvaren.lib.utils.ActivityStack.activities != null) {
            com.talvaren.lib.utils.ActivityStack.activities.remove(this);
        }
        super.onDestroy();
    }
}
