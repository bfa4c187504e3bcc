/*
 * Stand-in for the Play Store's in-app billing service, which a phone's Play Store hands to the
 * app for the bind intent (here a run or test hands it to Robolectric). It sells its own catalogue
 * of the products the app names and answers unpaid: nothing is owned and no buy is paid unless a
 * test's own call to pay(...) makes the purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_NOT_OWNED = 8;

    private static final Map<String, String> PRICES = new LinkedHashMap<>();

    static {
        PRICES.put("donativo_1", "1,09 €");
        PRICES.put("donativo_2.5", "2,59 €");
        PRICES.put("donativo_5", "5,49 €");
        PRICES.put("quitaranuncios", "1,99 €");
        PRICES.put("monedas", "0,99 €");
        PRICES.put("resucitar", "0,59 €");
        for (int i = 1; i <= 5; i++) {
            PRICES.put("capitulo" + i, "0,99 €");
            PRICES.put("objeto" + i, "0,49 €");
        }
    }

    private final Context context;
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private int orders;

    public PlayStoreBilling(Context context) {
        this.context = context;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (PRICES.containsKey(sku)) {
                // Details carry only productId and price, whereas the Play Store's JSON also has
                // type, title, description, and the price in micros with its currency code.
                details.add(json("productId", sku, "price", PRICES.get(sku)).toString());
            }
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>(owned.keySet());
        ArrayList<String> data = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            data.add(purchase.toString());
        }
        // Every owned product is listed whatever the type or continuation token. No
        // INAPP_DATA_SIGNATURE_LIST is added, although the Play Store signs each purchase.
        Bundle answer = response(OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
            if (purchaseToken.equals(purchase.getValue().optString("purchaseToken"))) {
                owned.remove(purchase.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!PRICES.containsKey(sku)) {
            return response(ITEM_UNAVAILABLE);
        }
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    /** The user pays on the buy screen: a test's own call. Returns the data the screen hands back with RESULT_OK. */
    public synchronized Intent pay(String sku, String developerPayload) {
        // The purchase JSON has no purchaseState and the intent no INAPP_DATA_SIGNATURE, both of
        // which the Play Store supplies.
        JSONObject purchase = json("orderId", "GPA.0000-" + (++orders), "packageName", context.getPackageName(),
                "productId", sku, "purchaseTime", String.valueOf(System.currentTimeMillis()),
                "developerPayload", developerPayload, "purchaseToken", UUID.randomUUID().toString());
        owned.put(sku, purchase);
        return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
    }

    /** What the buy screen hands back when it is left unpaid, with RESULT_CANCELED. */
    public static Intent unpaid() {
        return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }

    private static JSONObject json(String... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
