/*
 * Receives a payment's outcome as a code and message; startPay keeps it statically.
 */
package com.talvaren.lib.interfaces;

public interface TalvaRenResultCallback {
    void onPayResult(int code, String msg);
}
