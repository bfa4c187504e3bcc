// The Play Store's in-app billing service (version 3), with only the methods this app calls.
// The Play Store app implements it on a phone; here PlayStoreBilling beside it stands in.
package com.android.vending.billing;

interface IInAppBillingService {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);
}
