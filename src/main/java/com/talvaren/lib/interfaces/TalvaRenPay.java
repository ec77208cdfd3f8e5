/*
 * Static entry point for starting a payment. init stores the app id in ImageLoadHelper, sets up
 * StatsManager and tracks a "10000" event. startPay checks its arguments and, on success, stores
 * the callback, pay type, transaction id and a weak activity reference in static fields before
 * handing off to PayLauncher. A failed check is shown as a short toast, posted through a
 * ToastHandler on the activity's main looper. init must run first, because startPay stops while
 * isInit is false.
 */
package com.talvaren.lib.interfaces;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.talvaren.lib.activities.ImageLoadHelper;
import com.talvaren.lib.activities.adapter.GridPayTypeAdapter;
import com.talvaren.lib.session.PayLauncher;
import com.talvaren.lib.utils.DeviceInfo;
import com.talvaren.lib.utils.EventTracker;
import com.fentenix.service.data.AppInfo;
import com.fentenix.service.data.HeaderInfo;
import com.fentenix.service.data.UserInfo;
import com.fentenix.service.trace.StatsManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TalvaRenPay {
	
	/**
	 * Set only by init and never cleared here, so one init per process is enough for every later
	 * startPay.
	 */
	public static boolean isInit = false;
	
	private static final String TAG = "TalvaRenPay";
	
    public static final int PAY_SUCCESS = 0;
    public static final int PAY_DELAY = 1;
    public static final int PAY_CANCEL = 2;

    public static final int IS_PAYING = 4;

    public static final int PAY_FAIL_DEFAULT = 999;
    /**
     * Replaced by every startPay call that passes the checks; getResultCallback returns this same
     * field.
     */
    public static TalvaRenResultCallback resultCallback;
    
    private static final int TOAST_MSG = 1;
	
	/**
	 * merchantId is used only as the "merchantid" value of the tracking event; it is not stored.
	 */
	public static void init(Activity activity,String merchantId) {
		ImageLoadHelper.appId = DeviceInfo.getAppId(activity);
		
		isInit = true;
		statisticsInit(activity, ImageLoadHelper.appId);
		
		Map<String,String> placeOrderMap = new HashMap<String,String>();
		placeOrderMap.put("merchantid", merchantId);
		EventTracker.track("10000", placeOrderMap);
		EventTracker.flush();
	}

    /**
     * The version strings and client id are fixed, and the user info is all "N/A". If the package
     * lookup fails, appinfo stays null and is still passed to StatsManager.init. Both URLs are the
     * same ImageLoadHelper.statsUrl.
     */
    private static void statisticsInit(Activity activity,String appId){
        PackageManager pm = activity.getPackageManager();
        String sdk_version = "android_2.1.8";
        String client_version = "android_2.1.8";
        String client_id = "999";
        HeaderInfo header = new HeaderInfo(sdk_version, client_version, client_id, appId, "cashierinit");
        AppInfo appinfo = null;
        try {
            ApplicationInfo info = pm.getApplicationInfo(activity.getPackageName(), 0);
            PackageInfo pkinfo = pm.getPackageInfo(activity.getPackageName(), 0);
            // firstInstallTime exists only from API level 9, the level just above FROYO, so older
            // devices send an empty install time.
            String installTime_s = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? String.valueOf(pkinfo.firstInstallTime) : "";
            appinfo = new AppInfo(info.name, info.packageName, pkinfo.versionName, installTime_s, "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UserInfo ui = new UserInfo("N/A", "N/A", "N/A", "N/A", "N/A", "N/A");
        String active_url = ImageLoadHelper.statsUrl;
        String init_url = ImageLoadHelper.statsUrl;
        StatsManager.init(activity, header, appinfo, ui, active_url, init_url);
    }

	/**
	 * Checks run in a fixed order: a null activity is only logged, since there is no looper to
	 * toast on; then init, a blank transid, a malformed country and a null callback each toast and
	 * return. The country event "10001" is tracked before the callback check, so it can be
	 * recorded for a call that then stops.
	 */
	public static void startPay(final Activity activity, String transid, int payType, String country, TalvaRenResultCallback resultCallback) {
        if(activity == null){
        	GridPayTypeAdapter.ResourceUtils.errorLog(TAG, "startPay -- activity is null ");
            return;
        }
        
        // Posting through a Handler on the main looper lets the toast appear even when startPay is
        // called off the UI thread.
        ToastHandler handler = new ToastHandler(activity.getMainLooper(), activity);
        if(!isInit){
        	Message msg = Message.obtain();
        	msg.what = TOAST_MSG;
        	msg.obj = "Please first init";
        	handler.sendMessage(msg);
        	return;
        }

        if (transid == null || TextUtils.isEmpty(transid.trim())) {
        	Message msg = Message.obtain();
        	msg.what = TOAST_MSG;
        	msg.obj = "startPay -- params of transid is null";
        	handler.sendMessage(msg);
            return;
        }
        
        // country is expected as "COUNTRY,CURRENCY,LANGUAGE"
        String[] cs = null;
        // Country is optional: null or blank leaves cs null, and null is what PayLauncher
        // receives. For example, "us,usd,en" becomes ["US","USD","EN"].
        if (country != null && !TextUtils.isEmpty(country.trim())) {
        	// split drops trailing empty strings, so "US,USD," gives 2 parts and is rejected like
        	// "US,USD".
        	cs = country.toUpperCase().split(",");
			if (cs == null || cs.length != 3) {
				Message msg = Message.obtain();
				msg.what = TOAST_MSG;
				msg.obj = "startPay -- params of country is error";
				handler.sendMessage(msg);
				return;
			}
			Map<String,String> placeOrderMap = new HashMap<String,String>();
			placeOrderMap.put("transid", transid);
			placeOrderMap.put("payType", payType+"");
			placeOrderMap.put("country", cs[0]);
			placeOrderMap.put("currency", cs[1]);
			placeOrderMap.put("language", cs[2]);
			EventTracker.track("10001", placeOrderMap);
		}
		
        // This check comes after the country event has already been tracked.
        if (resultCallback == null) {
        	Message msg = Message.obtain();
        	msg.what = TOAST_MSG;
        	msg.obj = "startPay -- TalvaRenResultCallback is null";
        	handler.sendMessage(msg);
            return;
        }
        TalvaRenPay.resultCallback = resultCallback;
        PayLauncher session = PayLauncher.getInstance();
        ImageLoadHelper.channelId = payType;
        ImageLoadHelper.transId = transid;
        // A weak reference keeps the static field from holding a finished activity in memory.
        ImageLoadHelper.currentActivity = new WeakReference<Activity>(activity);
		session.startPay(activity, transid,payType, cs);
    }

    public static TalvaRenResultCallback getResultCallback() {

        return resultCallback;
    }
    
	/**
	 * Holds the activity weakly, so a toast whose activity has been collected is dropped instead
	 * of shown.
	 */
	static class ToastHandler extends Handler {
		private WeakReference<Activity> mActivityReference;

		public ToastHandler(Looper looper, final Activity activity) {
			super(looper);
			this.mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			Activity activity = mActivityReference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case TOAST_MSG: {
				Toast.makeText(activity,
						(String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		}
	}
}
