/*
 * Stand-in for Google Play billing's internal helper that reads a PURCHASES_UPDATED broadcast:
 * zzc gives its BillingResult (RESPONSE_CODE, DEBUG_MESSAGE), zzf its purchases
 * (INAPP_PURCHASE_DATA_LIST with INAPP_DATA_SIGNATURE_LIST).
 */
package com.google.android.gms.internal.play_billing;

import android.content.Intent;
import android.os.Bundle;

import app.billing.BillingResult;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public final class zza {
    static final int ERROR = 6;

    public static BillingResult zzc(Intent intent, String tag) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return new BillingResult(ERROR, "No extras in " + tag + " broadcast");
        }
        return new BillingResult(extras.getInt("RESPONSE_CODE", ERROR), extras.getString("DEBUG_MESSAGE", ""));
    }

    public static List<Purchase> zzf(Bundle extras) {
        if (extras == null) {
            return null;
        }
        ArrayList<String> data = extras.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = extras.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (data == null) {
            return null;
        }
        List<Purchase> purchases = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            purchases.add(new Purchase(data.get(i), signatures != null && i < signatures.size() ? signatures.get(i) : null));
        }
        return purchases;
    }
}
