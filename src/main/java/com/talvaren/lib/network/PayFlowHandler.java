/*
 * Drives the steps after a payment order request answers: it opens the detail collection screen,
 * opens a web payment page, or starts polling the payment result. Polling uses a separate
 * RequestListener built by newPollingListener and kept in listener, which resends queryResult
 * through the main-looper handler while the reply status is 1, up to ImageLoadHelper.retryCount
 * times, and then asks the user whether to keep waiting. Final outcomes are tracked and reported
 * to the TalvaRenPay result callback, and when the context is a TalvaRenBaseActivity they end with
 * clearPayState and the polling listener dropped. Retry, result and paying dialogs let the user
 * resend a query or confirm an outcome.
 */
package com.talvaren.lib.network;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.talvaren.lib.activities.TalvaRenBaseActivity;
import com.talvaren.lib.activities.ImageLoadHelper;
import com.talvaren.lib.activities.PayInfoCollectActivity;
import com.talvaren.lib.activities.WebActivity;
import com.talvaren.lib.activities.adapter.GridPayTypeAdapter.ResourceUtils;
import com.talvaren.lib.interfaces.TalvaRenPay;
import com.talvaren.lib.model.PayChannel;
import com.talvaren.lib.network.response.NetworkResponse;
import com.talvaren.lib.session.PaySession;
import com.talvaren.lib.utils.EventTracker;
import com.talvaren.lib.utils.WeakHandler;
import com.talvaren.lib.widgets.CommonDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayFlowHandler extends RequestListener {

	// fields
	Context context;
	/**
	 * Counts result replies in the current polling round; reset by newPollingListener and by the
	 * continue-wait button.
	 */
	int retryCount = 0;
	/**
	 * The active polling listener; dialogs and delayed retries read this field when they run, so
	 * replacing or clearing it changes which listener later queries report to.
	 */
	RequestListener listener;
	public WeakHandler handler;
	private int payType;

	// constructors
	public PayFlowHandler(Context context, int payType) {
		this.context = context;
		this.payType = payType;
		// Bound to the main looper so delayed polling queries run on the UI thread, where the
		// dialogs are created.
		this.handler = new WeakHandler(context.getMainLooper());
	}

	@Override
	public final void onSuccess(NetworkResponse result) {
		Object data = result.data;
		PayChannel currentPayChannelInfo = PaySession.getInstance().getPayChannel();
		String sessionId = PaySession.getInstance().getOrder().getSessionId();

		// Any non-null payload means more payment details are needed; the current activity is
		// finished after the collect screen starts, so context must be an Activity on this path.
		if (data != null) {
			// Launch payment detail info collection activity.
			Intent intent = new Intent(context, PayInfoCollectActivity.class);
			intent.putExtra("paytype", payType);
			intent.putExtra("orderid", PaySession.getInstance().getOrderNo());

			context.startActivity(intent);
			((Activity) (context)).finish();

		} else if (currentPayChannelInfo != null) {
			// Query pay result directly.
			if (currentPayChannelInfo.getMode() == 2) {
				// Launch payment page if WebPay mode
				Intent intent = new Intent(context, WebActivity.class);
				intent.putExtra("paytype", payType);
				context.startActivity(intent);
			} else if (currentPayChannelInfo.getMode() == 1) {
				// No further action in this mode.
			} else if (currentPayChannelInfo.getMode() == 0) {
				// Mode 0 polls the result; a mode value other than 0, 1 or 2 does nothing.
				PayApiClient.queryResult(context, sessionId, PaySession.getInstance().getOrderNo(),
						newPollingListener(sessionId));
			}
		} else {
			// No pay channel info, try to query pay result
			PayApiClient.queryResult(context, sessionId, PaySession.getInstance().getOrderNo(),
					newPollingListener(sessionId));
		}
	}

	public final RequestListener newPollingListener(String sessionId) {
		// Resetting here gives each new polling round its full number of automatic retries.
		retryCount = 0;
		listener = new RequestListener() {
			@Override
			public final void onSuccess(NetworkResponse result) {
				retryCount++;
				// The reply is read as a JSON object with a numeric status; getInt throws
				// JSONException when status is absent, and that exception is only printed.
				JSONObject respObject = (JSONObject) result.data;
				try {
					int status = respObject.getInt("status");
					String errors = respObject.has("errordesc") ? respObject.getString("errordesc") : "";
					ResourceUtils.debugLog("", "status = " + status);
					// Statuses 2 and 4 are final; an empty errordesc reports at once, otherwise
					// the message is shown first and the report waits for the confirm button.
					if (status == 2 || status == 4) {
						// success or delay transaction
						dismissDialog();
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("result", "success");
						EventTracker.track("10505", params);

						if (TextUtils.isEmpty(errors)) {
							notifyPayResult(status);
						} else {
							showResultDialog(errors, status);
						}
					} else {
						if (status == 1) {
							// paying status
							if (retryCount <= ImageLoadHelper.retryCount) {
								// retry the query request.
								handler.postDelayed(() -> {
									// Example: with ImageLoadHelper.retryCount at 3, the first
									// three paying replies each schedule another query after
									// timeoutMillis, and the fourth exceeds the limit and opens
									// the paying dialog. The query passes the listener field, so
									// it reports to whichever polling listener is current when it
									// runs.
									String orderid = PaySession.getInstance().getOrderNo();
									PayApiClient.queryResult(context, sessionId, orderid, listener);
								}, ImageLoadHelper.timeoutMillis);
								// Returning without dismissDialog keeps the loading dialog up
								// between polls, and queryResult reuses it.
								return;
							} else {
								dismissDialog();
								showPayingDialog(sessionId);
							}
						} else {
							// Every status other than 1, 2 and 4 is treated as a failure.
							dismissDialog();
							// payment failure.
							HashMap<String, Object> params = new HashMap<String, Object>();
							params.put("result", "fail");
							EventTracker.track("10505", params);

							// default error
							String defaultErrors = ResourceUtils.getStringValue(context, "talvaren_no_internet");
							// Read again so a failure without errordesc shows the default
							// no-internet text rather than an empty message.
							errors = respObject.has("errordesc") ? respObject.getString("errordesc") : defaultErrors;
							showResultDialog(errors, status);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public final void onFailure(NetworkResponse result) {
				dismissDialog();

				// A null response counts as code 104 with the default message; codes 101 and 104
				// offer a retry, and any other code is reported to the callback as final.
				int errorCode = result == null ? 104 : result.getCode();
				String errorMsg = (result == null || result.getMessage() == null)
						? ResourceUtils.getStringValue(context, "talvaren_no_internet") : result.getMessage();

				// retry request
				if (errorCode == 101 || errorCode == 104) {
					showRetryDialog(errorMsg);
				} else {
					// notify the client.
					if (TalvaRenPay.getResultCallback() != null) {
						TalvaRenPay.getResultCallback().onPayResult(errorCode, errorMsg);
					}
					if (context instanceof TalvaRenBaseActivity) {
						TalvaRenBaseActivity.clearPayState();
						clearListener();
					}
				}
			}
		};
		return listener;
	}

	private void showRetryDialog(String errorMessage) {
		final CommonDialog dialog = new CommonDialog(context);
		dialog.setMessage(errorMessage);
		dialog.setPositiveButton(ResourceUtils.getStringValue(context, "talvaren_dialog_retry"),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.cancel();
						// a polling query failed: ask for the result again
						if (listener != null) {
							// Session id and order number are read fresh from PaySession; when
							// listener is null the button only closes the dialog.
							PayApiClient.queryResult(context, PaySession.getInstance().getOrder().getSessionId(),
									PaySession.getInstance().getOrderNo(), listener);
						}
					}
				});
		dialog.show();
	}

	@Override
	public final void onFailure(NetworkResponse result) {
		// For the outer request, 305 carries the order id in result.data and starts polling for
		// it; 303, 304, 102 and 103 end the payment; any other code, including the 104 used for a
		// null response, offers the retry dialog.
		int errorCode = result == null ? 104 : result.getCode();
		String errorMsg = (result == null || result.getMessage() == null)
				? ResourceUtils.getStringValue(context, "talvaren_no_internet") : result.getMessage();
		if (errorCode == 305) {
			String orderid = (String) result.data;
			String sessionId = PaySession.getInstance().getOrder().getSessionId();
			PayApiClient.queryResult(context, sessionId, orderid, newPollingListener(sessionId));
		} else if (errorCode == 303
				|| errorCode == 304
				|| errorCode == 102
				|| errorCode == 103) {
			if (TalvaRenPay.getResultCallback() != null) {
				TalvaRenPay.getResultCallback().onPayResult(errorCode, errorMsg);
			}
			if (context instanceof TalvaRenBaseActivity) {
				TalvaRenBaseActivity.clearPayState();
				listener = null;
			}
		} else {
			showRetryDialog(errorMsg);
		}
	}

	private void notifyPayResult(int status) {
		// Reports only when a callback is registered, and the pay state is cleared only inside
		// that check; status 2 maps to PAY_SUCCESS and every other status to PAY_DELAY.
		if (TalvaRenPay.getResultCallback() != null) {
			if (status == 2) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("requestCode", "0");
				params.put("resultInfo", ResourceUtils.getStringValue(context, "talvaren_order_pay_success"));
				EventTracker.track("10002", params);
				TalvaRenPay.getResultCallback().onPayResult(TalvaRenPay.PAY_SUCCESS, ResourceUtils.getStringValue(context, "talvaren_order_pay_success"));

			} else {
				Map<String, String> params = new HashMap<String, String>();
				params.put("requestCode", "1");
				params.put("resultInfo", ResourceUtils.getStringValue(context, "talvaren_order_pay_delay"));
				EventTracker.track("10002", params);

				TalvaRenPay.getResultCallback().onPayResult(TalvaRenPay.PAY_DELAY, ResourceUtils.getStringValue(context, "talvaren_order_pay_delay"));
			}
			if (context instanceof TalvaRenBaseActivity) {
				TalvaRenBaseActivity.clearPayState();
				listener = null;
			}
		}
	}

	private void showResultDialog(String message, final int status) {
		final CommonDialog dialog = new CommonDialog(context);
		dialog.setCanceledOnTouchOutside(false);
		if (status == 2) {
			dialog.setTitle(ResourceUtils.getStringValue(context, "talvaren_order_pay_success"));
			// For status 2 the back key is consumed as well, so that dialog closes only through
			// the confirm button, which sends the report.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						return true;
					}
					return false;
				}
			});
		} else if (status == 3) {
			dialog.setTitle(ResourceUtils.getStringValue(context,"talvaren_toast_payorder_failure"));
		} else if (status == 4) {
			dialog.setTitle(ResourceUtils.getStringValue(context, "talvaren_order_pay_delay"));
		}
		// Statuses other than 2, 3 and 4 get no title, only this message.
		dialog.setMessage(message);
		dialog.setPositiveButton(ResourceUtils.getStringValue(context, "talvaren_str_confirm"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Statuses 2 and 4 reuse notifyPayResult; any other status is reported as
				// PAY_FAIL_DEFAULT with the shown message.
				if (status == 2 || status == 4) {
					notifyPayResult(status);
				} else {
					// payment failure: tell the client and end the payment
					if (TalvaRenPay.getResultCallback() != null) {
						TalvaRenPay.getResultCallback().onPayResult(TalvaRenPay.PAY_FAIL_DEFAULT, message);
					}
					if (context instanceof TalvaRenBaseActivity) {
						TalvaRenBaseActivity.clearPayState();
						clearListener();
					}
				}
			}
		});
		dialog.show();
	}

	private void showPayingDialog(final String sessionId) {
		final CommonDialog dialog = new CommonDialog(context);
		dialog.setMessage(ResourceUtils.getStringValue(context, "talvaren_order_is_paying"));
		dialog.setPositiveButton(ResourceUtils.getStringValue(context, "talvaren_dialog_continue_wait"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Reset so the continued wait gets another full round of automatic polls.
				retryCount = 0;
				PayApiClient.queryResult(context, sessionId, PaySession.getInstance().getOrderNo(), listener);
			}
		});

		dialog.setNegativeButton(ResourceUtils.getStringValue(context, "talvaren_dialog_back_app"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Leaving reports IS_PAYING to the callback and ends the local flow while the last
				// reply still said paying.
				if (TalvaRenPay.getResultCallback() != null) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("requestCode", "4");
					params.put("resultInfo", ResourceUtils.getStringValue(context, "talvaren_order_is_paying"));
					EventTracker.track("10002", params);
					TalvaRenPay.getResultCallback().onPayResult(TalvaRenPay.IS_PAYING, ResourceUtils.getStringValue(context, "talvaren_order_is_paying"));
				}
				if (context instanceof TalvaRenBaseActivity) {
					TalvaRenBaseActivity.clearPayState();
					clearListener();
				}
			}
		});

		dialog.show();
	}

	private RequestListener clearListener() {
		listener = null;
		return null;
	}

}
