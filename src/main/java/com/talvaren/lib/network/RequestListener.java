/*
 * Base callback for network requests: subclasses implement onSuccess and onFailure, while the base
 * holds the loading dialog that request methods attach so callbacks can close it through
 * dismissDialog.
 */
package com.talvaren.lib.network;

import android.app.Dialog;

import com.talvaren.lib.network.response.NetworkResponse;

public abstract class RequestListener {

	// fields
	private Dialog dialog = null;

	// setter
	public final void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	// getter
	public final Dialog getDialog() {
		return dialog;
	}

	// methods
	public final void dismissDialog() {
		if (dialog != null) {
			try {
				// Exceptions from dismiss or cancel are swallowed, and in that case the dialog
				// reference is kept.
				dialog.dismiss();
				dialog.cancel();
				dialog = null;
			} catch (Exception e) {
			}
		}
	}

	public abstract void onSuccess(NetworkResponse response);

	public abstract void onFailure(NetworkResponse response);

}
