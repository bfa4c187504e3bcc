/*
 * Looks up the store prices of a fixed set of in-app products and records the user's owned
 * purchases in the "MisPreferencias" shared preferences. The background step only binds to the
 * Play Store billing service; the real work runs in the connection callback once the binding is
 * established. That callback first queries product details and logs each id and price, then walks
 * the owned purchases, stores a flag and token per product, and consumes every purchase except
 * "quitaranuncios". onPostExecute then reads the "quitaranuncios" flag back from the same
 * preferences file.
 */
package me.renrinor.unanochecomootracualquiera.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

    /**
     * Needs a Context that can bind services and open preferences; the package name passed in is
     * used for the detail and purchase queries.
     */
    public class InAppBillingTask extends AsyncTask<Void,Void,Boolean> {
        /**
         * Assigned in onServiceConnected and set to null in onServiceDisconnected, so it holds a
         * live interface only while the binding is up.
         */
        IInAppBillingService billingService;
        Context context;
        String packageName;
        /**
         * Starts false in the constructor and is overwritten in onPostExecute from the stored
         * "quitaranuncios" flag.
         */
        Boolean adsRemoved;
        public InAppBillingTask (String pack, Context context) {
            this.context=context;
            this.packageName = pack;
            Log.w("PRECIOS","DENTRO DE LA ASYNC TASK");
            adsRemoved = false;
        }
        //Averiguamos los detalles de precios de los artículos
        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.w("PRECIOS","ANTES DE LA ASYNC TASK");
            //Establecemos la conexión con el servicio de facturación
            ServiceConnection mServiceConn = new ServiceConnection() {
                // Clears the service reference when the binding drops.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    billingService = null;
                }
                // Invoked when the bind requested at the end of doInBackground succeeds, not
                // inside doInBackground itself.
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.w("PRECIOS","DENTRO DE mServiceConn");
                    // Wraps the raw binder in the generated billing interface so its calls can be
                    // made.
                    billingService = IInAppBillingService.Stub.asInterface(service);
                    //Lista de artículos en la tienda
                    ArrayList<String> list = new ArrayList<>();
                    // These ids must match the products defined in the store and the switch cases
                    // below.
                    list.add("donativo_1");
                    list.add("donativo_2.5");
                    list.add("donativo_5");
                    list.add("quitaranuncios");
                    list.add("monedas");
                    Bundle bun = new Bundle();
                    bun.putStringArrayList("ITEM_ID_LIST",list);
                    //Obtenemos los detalles de los productos de pago de la APP
                    try {
                        Log.w("PRECIOS","ANTES DE skuDetails");
                        // The first argument is billing API version 3, and "inapp" restricts the
                        // query to one-time products.
                        Bundle skuDetails = billingService.getSkuDetails(3,packageName,"inapp",bun);
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        // A code of 0 is the billing OK result; any other code skips the price
                        // logging.
                        if (response == 0) {
                            //Guardamos lo detalles en un ArrayList de Strings
                            Log.w("PRECIOS",skuDetails.toString());
                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                            Log.w("PRECIOS",responseList.toString());
                            // Each entry is a JSON string; a missing "productId" or "price" throws
                            // JSONException and ends the loop.
                            for(String details: responseList) {
                                JSONObject product = new JSONObject(details);
                                String id = product.getString("productId");
                                String price = product.getString("price");
                                Log.w("PRECIOS", "DETALLE:");
                                Log.w("PRECIOS",id + " -> " + price);
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.e("PRECIOS","ERROR EN LA ASYNC TASK");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("PRECIOS","ERROR EN LA ASYNC TASK");
                    }
                    //Obtenemos los productos ya comprados por el usuario y establecemos hasta el momento las
                    //posibles opciones de paga de la APP
                    try {
                        // A null continuation token asks for the first page of owned items.
                        Bundle ownedItems = billingService.getPurchases(3,packageName,"inapp",null);
                        ownedItems.getInt("RESPONSE_CODE");
                        ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        // This list and ownedSkus are read by the same index i, so entry i of each
                        // describes one purchase.
                        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        Log.w("DATOS COMPRAS",ownedItems.toString());
                        // The same file and keys are read in onPostExecute.
                        SharedPreferences pref = context.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String purchaseData = purchaseDataList.get(i);
                            String sku = ownedSkus.get(i);
                            Log.w("DATOS COMPRAS",ownedItems.toString());
                            Log.w("PURACHSED ITEM ",i + " === " + sku + " -- " );
                            // A JSONException here or a RemoteException from a consume stops the
                            // loop, but purchases already committed keep their stored flags.
                            JSONObject compra = new JSONObject(purchaseData);
                            String purchaseToken = compra.getString("purchaseToken");
                            // A fresh editor per purchase, committed at the end of each pass, so
                            // each purchase is written on its own.
                            SharedPreferences.Editor editor = pref.edit();
                            //Todas las compras se consumen salvo la de quitar anuncios
                            switch (sku) {
                                // For a consumed product, the stored flag and token stay in
                                // preferences after the store allows it to be bought again.
                                case "donativo_1":
                                    editor.putBoolean("donativo_1", true);
                                    editor.putString("donativo_1_token", purchaseToken);
                                    billingService.consumePurchase(3,context.getPackageName(),purchaseToken);
                                    break;
                                case "donativo_2.5":
                                    editor.putBoolean("donativo_2.5", true);
                                    editor.putString("donativo_2.5_token", purchaseToken);
                                    billingService.consumePurchase(3,context.getPackageName(),purchaseToken);
                                    break;
                                case "donativo_5":
                                    editor.putBoolean("donativo_5", true);
                                    editor.putString("donativo_5_token", purchaseToken);
                                    billingService.consumePurchase(3,context.getPackageName(),purchaseToken);
                                    break;
                                // Not consumed, so it keeps appearing in getPurchases and its flag
                                // is rewritten on every run.
                                case "quitaranuncios":
                                    editor.putBoolean("quitaranuncios", true);
                                    editor.putString("quitaranuncios_token", purchaseToken);
                                    break;
                                // Stored under "monedaspendientes" rather than "monedas";
                                // consuming makes coins purchasable again.
                                case "monedas":
                                    editor.putBoolean("monedaspendientes", true);
                                    editor.putString("monedas_token", purchaseToken);
                                    billingService.consumePurchase(3,context.getPackageName(),purchaseToken);
                                    break;
                            }
                            // An id with no matching case reaches here with no edits and commits
                            // nothing.
                            editor.commit();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.e("PRECIOS","ERROR EN LA ASYNC TASK");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            // Binding is limited to the Play Store package by setPackage.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            context.bindService(serviceIntent,mServiceConn, Context.BIND_AUTO_CREATE);
            // Returns as soon as the bind request is made, before the callback has run.
            return true;
        }
        @Override
        protected void onCancelled() {
        }
        //Aqui averiguamos si el usuario compro la opcion para no tener anuncios
        @Override
        protected void onPostExecute(Boolean result) {
            // Reads the flag written by the purchase loop; with no stored value it defaults to
            // false.
            SharedPreferences pref = context.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
            adsRemoved = pref.getBoolean("quitaranuncios",false);
            if (adsRemoved) {}
        }
    }
