/*
 * Hosts a story web page in a fullscreen WebView and connects it to native ads, Play in-app
 * billing and a server API. Page scripts call JsBridge methods, which store purchase or reward
 * parameters in the activity's fields and post a Runnable to the main thread. That Runnable starts
 * a billing buy flow, shows a rewarded video or an interstitial, or runs page JavaScript. Purchase
 * results arrive in onActivityResult, are saved to SharedPreferences and reported through
 * ServerTask, which builds a form body from the same shared fields and then clears the saved
 * purchase and refreshes the page. Every request therefore carries whatever the most recent bridge
 * call left in those fields.
 */
package me.renrinor.unanochecomootracualquiera;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.vending.billing.IInAppBillingService;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import me.renrinor.una_noche_como_otra_cualquiera.R;
import me.renrinor.unanochecomootracualquiera.billing.InAppBillingTask;

public class RelatoActivity extends AppCompatActivity implements RewardedVideoAdListener {
    /**
     * Shows the story page; the JavaScript bridge, the page-script runnables and onPause all act
     * on this one view.
     */
    WebView webView;

    String packageName;
    /**
     * Set in onServiceConnected and reset to null on disconnect; purchaseRunnable calls it on the
     * live-ads path, so a purchase needs the bind to have completed first.
     */
    IInAppBillingService billingService;
    /**
     * Sent as tipo_id by ServerTask for endpoints that have no fixed type of their own.
     */
    public int paymentType;
    /**
     * Sent as cuento_id; a value of zero makes ServerTask fall back to the cuento_id stored in
     * preferences.
     */
    public int paymentStoryId;
    /**
     * Selects both the SKU requested in purchaseRunnable and the tipo_id ServerTask sends for
     * chapter and item purchases.
     */
    public String productKey;
    /**
     * These purchase fields hold the last successful purchase or the pending one restored in
     * onCreate; ServerTask appends them to every request, whatever the endpoint.
     */
    public String orderId;
    public String developerPayload;
    public String purchaseToken;
    public String purchaseTime;
    /**
     * Copied into the saved purchase record as pagos_cuento_id.
     */
    public String storyId;
    /**
     * True only between onRewardedVideoAdLoaded and onRewardedVideoAdClosed; showRewardVideo
     * checks it before showing anything.
     */
    private Boolean rewardReady;
    /**
     * Sent as personaje_id for the two coin endpoints, while characterId serves every other
     * endpoint.
     */
    private int coinCharacterId;
    private int chapterId;
    private int itemId;
    private String appId;
    /**
     * Server path appended to the base URL by ServerTask, such as "user/monedasextra"; the page
     * sets it through the bridge, and onRewarded and onActivityResult both report to it.
     */
    private String rewardUrl;
    private int characterId;
    /**
     * Each Handler is created in onCreate on the main thread, so posting its Runnable from a
     * bridge method moves ad, billing and WebView work off the JavaScript thread.
     */
    Handler purchaseHandler;
    Runnable purchaseRunnable;
    Handler interstitialHandler;
    Runnable interstitialRunnable;
    Handler rewardHandler;
    Runnable rewardRunnable;
    Handler characterHandler;
    Runnable characterRunnable;
    Handler reloadHandler;
    Runnable reloadRunnable;
    Handler hintsHandler;
    Runnable hintsRunnable;
    Handler pauseHandler;
    Runnable pauseRunnable;
    /**
     * Chooses between live and test ad unit ids; when false, purchaseRunnable also skips billing
     * and calls the server directly.
     */
    private Boolean useLiveAds = true;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;

    /**
     * Reads the whole stream line by line and joins the lines with no separator, so "{\n\"a\":1}"
     * becomes "{\"a\":1}". Read errors are logged and the text read so far is returned, and the
     * stream is closed in every case.
     */
    private String readStream(InputStream is) {
        // No charset is given, so the platform default decodes the bytes.
        InputStreamReader in = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(in);
        StringBuilder sb = new StringBuilder();

        String read;
        try {
            while((read=reader.readLine()) != null) {
                sb.append(read);
            }
        } catch(IOException ioe) {
            Log.e("ConvertStreamToString", "Error in ConvertStreamToString", ioe);
        } catch(Exception ex) {
            Log.e("ConvertStreamToString", "Error in ConvertStreamToString", ex);
        } finally {
            try {
                is.close();
            } catch(IOException ioe) {
                Log.e("ConvertStreamToString", "Error in ConvertStreamToString", ioe);
            } catch(Exception ex) {
                Log.e("ConvertStreamToString", "Error in ConvertStreamToString", ex);
            }
        }

        return sb.toString();
    }

    /**
     * Returns a lowercase two-letter country code, taken from the SIM first and otherwise from the
     * network. An empty string means neither source had one, or an exception was thrown. Example:
     * a SIM reporting "ES" gives "es".
     */
    public static String getCountryCode(Context context){
        try{
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // A length of exactly two is required, so an empty or malformed value falls through to
            // the network check.
            if (simCountry != null && simCountry.length() == 2){  // SIM country code is available
                return simCountry.toLowerCase(Locale.US);
            }
            else if(tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA){ // device isn't in CDMA
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2){ // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }
        catch(Exception e){}
        return "";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen is set before setContentView, so the layout is first drawn without the status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_relato);
        // Fixed story id, saved with any purchase as pagos_cuento_id.
        storyId = "487";

        // One InAppBillingTask runs right away, and a second runs from onServiceConnected once the
        // billing service is bound.
        new InAppBillingTask(getPackageName(), getApplicationContext()).execute();
        Log.w("PRECIOS","ANTES DE LA ASYNC TASK");


        packageName = this.getPackageName();
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                new InAppBillingTask(packageName, getApplicationContext()).execute();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }
        };

        // The intent names the Play Store package explicitly because bindService does not accept
        // an implicit service intent on newer Android versions.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous: billingService stays null until onServiceConnected runs.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);


        String appName = getString(R.string.app_name);
        String cuento_id = getString(R.string.cuento_id);

        SharedPreferences.Editor editor;
        // All state in this class lives in "MisPreferencias". Storing cuento_id here lets
        // ServerTask fall back to it when paymentStoryId is zero, and commit writes synchronously
        // before the page is loaded.
        SharedPreferences preferences = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.putString("cuento_id", cuento_id);
        editor.commit();

        Log.w("ConexionAPI", "pago_cuento_id " + this.paymentStoryId);
        Log.w("ConexionAPI", "cuento_id " + cuento_id);

        // Saved credentials go into the initial page POST; a missing value is sent as an empty
        // string.
        String email = preferences.getString("email", "");
        String password = preferences.getString("password", "");
        String token = preferences.getString("token", "");

        this.appId = getString(R.string.app_id);

        webView = findViewById(R.id.wv_pagina);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // After every page load, starts the first audio element unless the page's
                // getCookie reports 'volumen' as 'off'.
                view.loadUrl(
                        "javascript:(function() { " +
                                "if(getCookie('volumen') != 'off'){" +
                                " document.getElementsByTagName('audio')[0].play();" +
                                "}" +
                                " })()");
                Log.w("Relato","4");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                Uri uri = Uri.parse(url);
                if ("https".equalsIgnoreCase(uri.getScheme()) && "relatos.example".equalsIgnoreCase(uri.getHost())) {
                    v.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        MobileAds.initialize(this, getString(R.string.codigo_ads));

        this.interstitialAd = new InterstitialAd(this);
        if (this.useLiveAds) {
            this.interstitialAd.setAdUnitId(getString(R.string.codigo_interstitial));
        } else {
            this.interstitialAd.setAdUnitId(getString(R.string.codigo_interstitial_test));
        }
        // The first interstitial is preloaded so that interstitialRunnable, posted at the end of
        // onCreate, has an ad to show.
        this.interstitialAd.loadAd(new AdRequest.Builder().build());

        // The rewarded-video instance reports to this activity, whose callbacks flip rewardReady
        // and send the reward to the server.
        this.rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        this.rewardedAd.setRewardedVideoAdListener(this);
        if (this.useLiveAds) {
            this.rewardedAd.loadAd(getString(R.string.codigo_rewarded), new AdRequest.Builder().build());
        } else {
            this.rewardedAd.loadAd(getString(R.string.codigo_rewarded_test), new AdRequest.Builder().build());
        }


        try {
            JsBridge jsbridge = new JsBridge(this);
            // The bridge is registered before postUrl, so the page's first load can already see
            // JSReceiver.
            webView.addJavascriptInterface(jsbridge, "JSReceiver");
            String idioma_seleccionado = preferences.getString("idioma_seleccionado", "");
            Log.w("idioma_seleccionado", "idioma_seleccionado " + idioma_seleccionado);
            // An empty stored language falls back to the device language, for example "es".
            if(idioma_seleccionado.equals("")) {
                Locale l = Locale.getDefault();
                idioma_seleccionado = l.getLanguage();
            }

            // Form-encoded body: token, email and password are URL-encoded, while the app id,
            // language and story id are joined raw.
            String postData = "id_app=" + this.appId + "&lang=" + idioma_seleccionado + "&token=" + URLEncoder.encode(token, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&cuento=" + cuento_id + "&idioma=es&token=" + URLEncoder.encode(token, "UTF-8");
            // postUrl sends the body as a POST, so the page opens already logged in.
            webView.postUrl("https://relatos.example/user/app", postData.getBytes());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        interstitialHandler = new Handler();
        // Shows the loaded interstitial, starts loading the next one at once so a later call has
        // an ad ready, and tells the server through "user/interstitial", whose result
        // onPostExecute ignores.
        interstitialRunnable = new Runnable() {
            public void run() {
                interstitialAd.show();
                interstitialAd.loadAd(new AdRequest.Builder().build());

                new ServerTask("user/interstitial").execute();
            }
        };


        this.rewardReady = false;
        rewardHandler = new Handler();
        rewardRunnable = new Runnable() {
            public void run() {

                Log.w("ConexionAPI","url_recompensa " + rewardUrl);
                showRewardVideo();
            }
        };

        characterHandler = new Handler();
        // Calls the page function personaje() after each server reply. API 19+ uses
        // evaluateJavascript and discards the result; older devices use a javascript: URL.
        characterRunnable = new Runnable() {
            public void run() {
                String javascript = "personaje()";
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                } else {
                    webView.loadUrl("javascript:" + javascript);
                }
            }
        };

        reloadHandler = new Handler();
        // Reloads the page from inside it, so the page state picks up a completed purchase or
        // reward.
        reloadRunnable = new Runnable() {
            public void run() {
                String javascript = "location.reload();";
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                } else {
                    webView.loadUrl("javascript:" + javascript);
                }
            }
        };

        hintsHandler = new Handler();
        // Calls the page function pistas() after a "user/pistas" reply.
        hintsRunnable = new Runnable() {
            public void run() {
                String javascript = "pistas();";
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                } else {
                    webView.loadUrl("javascript:" + javascript);
                }
            }
        };

        pauseHandler = new Handler();
        // Pauses the first audio element when onPause posts this runnable.
        pauseRunnable = new Runnable() {
            public void run() {
                String javascript =  "var audio = document.getElementsByTagName('audio')[0]; audio.pause();";
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(javascript, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                } else {
                    webView.loadUrl("javascript:" + javascript);
                }
                webView.loadUrl("javascript:" + javascript);
            }
        };

        purchaseHandler = new Handler();
        // With test ads, reports straight to rewardUrl without billing. With live ads, asks
        // billing API version 3 for an "inapp" buy intent for productKey and launches it with
        // request code 1001, which onActivityResult matches. A key not in the switch sets error,
        // and nothing is launched.
        purchaseRunnable = new Runnable() {
            public void run() {
                Boolean error = false;

                if(!useLiveAds) {
                    new ServerTask(rewardUrl).execute();
                } else {
                    try {
                        Bundle buyIntentBundle = null;
                        // Switching on a String throws NullPointerException if productKey is null,
                        // so a bridge call must have set it first.
                        switch(productKey) {
                            //Pagos normales
                            case "monedas":
                                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productKey, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                break;
                            case "resucitar":
                                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productKey, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                break;
                            //Capítulos
                            case "capitulo1":
                                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productKey, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                break;
                            case "capitulo2":
                                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productKey, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                break;
                            case "capitulo3":
                                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productKey, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                break;
                            case "capitulo4":
                                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productKey, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                break;
                            case "capitulo5":
                                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productKey, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                break;
                            //Objetos
                            case "objeto1":
                                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productKey, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                break;
                            case "objeto2":
                                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productKey, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                break;
                            case "objeto3":
                                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productKey, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                break;
                            case "objeto4":
                                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productKey, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                break;
                            case "objeto5":
                                buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productKey, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                                break;
                            default:
                                error = true;
                                break;
                        }
                        if (!error) {
                            // The returned bundle carries the purchase screen as a PendingIntent
                            // under "BUY_INTENT".
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        };




        // If the "monedaspendientes" flag is set, restores the saved purchase so it can be
        // reported again. Missing values default to story "487" and ids of 1.
        if(preferences.getBoolean("monedaspendientes", false)) {
            this.orderId = preferences.getString("pagos_orderId", "");
            this.developerPayload = preferences.getString("pagos_developerPayload", "");
            this.purchaseToken = preferences.getString("pagos_purchaseToken", "");
            this.purchaseTime = preferences.getString("pagos_purchaseTime", "");
            String cuento_id2 = preferences.getString("pagos_cuento_id", "487");
            this.coinCharacterId = preferences.getInt("pagos_monedas_personaje_id", 1);
            this.productKey = preferences.getString("pagos_clave", "");
            this.chapterId = preferences.getInt("pagos_capitulo_id", 1);
            this.itemId = preferences.getInt("pagos_objeto_id", 1);
            this.rewardUrl = preferences.getString("pagos_url_recompensa", "");

            // Resends only when both key and endpoint are non-empty; onPostExecute blanks them
            // after a report, so a finished purchase is not sent twice.
            if (!this.productKey.equals("") && !this.rewardUrl.equals("")) {
                new ServerTask(this.rewardUrl).execute();
            }
        }

        // The startup interstitial is skipped once the "quitaranuncios" preference is true.
        if(!preferences.getBoolean("quitaranuncios", false)) {
            interstitialHandler.post(interstitialRunnable);
        }

    }


    @TargetApi(13)
    private void setProgressVisible(boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the buy flow started with request code 1001 is handled here; any other result only
        // shows a generic error toast.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    Log.w("PAGO_REALIZADO", "Se ha realizado el pago");
                    // Missing productId, orderId, purchaseTime, developerPayload or purchaseToken
                    // throws JSONException; the user then sees the error toast and nothing is
                    // saved or sent.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    Log.w("PAGO_REALIZADO",sku);
                    this.orderId = jo.getString("orderId");
                    this.purchaseTime = jo.getString("purchaseTime");
                    Log.w("PAGO_REALIZADO",purchaseTime);
                    this.developerPayload = jo.getString("developerPayload");
                    Log.w("PAGO_REALIZADO",this.developerPayload);
                    this.purchaseToken = jo.getString("purchaseToken");
                    Log.w("PAGO_REALIZADO",this.purchaseToken);

                    Toast.makeText(getApplicationContext(), getString(R.string.muchasgraciasporelpago), Toast.LENGTH_LONG).show();

                    SharedPreferences.Editor editor;
                    SharedPreferences preferences = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                    editor = preferences.edit();

                    // The purchase and its context are stored under pagos_ keys before reporting,
                    // and onPostExecute blanks them once the report is done.
                    editor.putString("pagos_orderId", this.orderId);
                    editor.putString("pagos_developerPayload", this.developerPayload);
                    editor.putString("pagos_purchaseToken", this.purchaseToken);
                    editor.putString("pagos_purchaseTime", purchaseTime);
                    editor.putString("pagos_cuento_id", this.storyId);
                    editor.putInt("pagos_monedas_personaje_id", this.coinCharacterId);
                    editor.putInt("pagos_capitulo_id", this.chapterId);
                    editor.putInt("pagos_objeto_id", this.itemId);
                    editor.putString("pagos_clave", this.productKey);
                    editor.putString("pagos_url_recompensa", this.rewardUrl);
                    editor.apply();

                    // Reports to the endpoint chosen by the last bridge call, for example
                    // "user/comprarcapitulo" for a chapter.
                    new ServerTask(this.rewardUrl).execute();

                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.errorenelpago), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.algonohafuncionado), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    protected void onPause(){
        super.onPause(); // Always call the superclass method first
        // Stops page audio whenever the activity leaves the foreground.
        pauseHandler.post(pauseRunnable);
    }

    @Override
    public void N0() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Marks the video used and loads the next one, so a later muestraAnuncioVideo call can
        // find rewardReady true again.
        this.rewardReady = false;
        if(this.useLiveAds) {
            this.rewardedAd.loadAd(getString(R.string.codigo_rewarded), new AdRequest.Builder().build());
        } else {
            this.rewardedAd.loadAd(getString(R.string.codigo_rewarded_test), new AdRequest.Builder().build());
        }
    }

    @Override
    public void O0() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        rewardReady = true;
    }

    @Override
    public void onRewarded(RewardItem arg0) {
        setProgressVisible(true);
        // The reward goes to the rewardUrl set by the bridge call that requested the video.
        new ServerTask(this.rewardUrl).execute();
    }

    @Override
    public void K() {

    }

    /**
     * A failed load leaves rewardReady false, so showRewardVideo shows the "no videos" toast
     * instead.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int arg0) {

    }

    @Override
    public void I() {

    }

    private void showRewardVideo() {
        // Shows the video only once the loaded callback has fired; otherwise the user gets a toast
        // and nothing is reported.
        if(this.rewardReady) {
            rewardedAd.show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.nohayvideosparaver), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts a form body to the base URL plus endpoint and keeps the JSON "message" for
     * onPostExecute. The body is built from the activity's fields when doInBackground runs, not
     * when the task is created.
     */
    public class ServerTask extends AsyncTask<Void, Void, Boolean> {
        private String requestParams;
        private String endpoint;
        /**
         * Stays null when the response is not 200 or lacks "message".
         */
        private String message;

        ServerTask(String endpoint) {
            this.endpoint = endpoint;

            Log.w("ConexionAPI", "Url: " + this.endpoint);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                // Tries to update the device security provider; failures are only logged and the
                // request still goes ahead.
                ProviderInstaller.installIfNeeded(getApplicationContext());
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }

            SSLContext sslContext = null;

            try {
                sslContext = SSLContext.getInstance("TLSv1.2");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            try {
                sslContext.init(null, null, null);
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
            sslContext.createSSLEngine();


            try {
                SharedPreferences preferences = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                String token = preferences.getString("token", "");
                String email = preferences.getString("email", "");

                // The first switch picks cuento_id and personaje_id. The two coin endpoints use
                // coinCharacterId; every other endpoint uses characterId and objeto_id, plus the
                // stored cuento_id when paymentStoryId is zero.
                switch(this.endpoint) {
                    case "user/nuevatransaccion":
                        // Example: paymentStoryId 487 and coinCharacterId 3 give
                        // "cuento_id=487&personaje_id=3".
                        this.requestParams = "cuento_id=" + paymentStoryId;
                        this.requestParams += "&personaje_id=" + coinCharacterId;
                        break;
                    case "user/monedasextra":
                        this.requestParams = "cuento_id=" + paymentStoryId;
                        this.requestParams += "&personaje_id=" + coinCharacterId;
                        break;
                    default:
                        if(paymentStoryId != 0) {
                            this.requestParams = "cuento_id=" + paymentStoryId;
                        } else {
                            this.requestParams = "cuento_id=" + preferences.getString("cuento_id", "487");
                        }
                        this.requestParams += "&objeto_id=" + itemId;
                        this.requestParams += "&personaje_id=" + characterId;
                        break;
                }

                // The second switch appends tipo_id. Coins are 1 and revive is 2; chapters are 10
                // plus their number and items 20 plus theirs, so "capitulo2" gives 12 and
                // "objeto4" gives 24. Any other endpoint uses paymentType.
                switch(endpoint) {
                    case "user/monedasextra":
                        this.requestParams += "&tipo_id=1";
                        break;
                    case "user/resucitar":
                        this.requestParams += "&tipo_id=2";
                        break;
                    case "user/comprarcapitulo":
                        switch (productKey) {
                            case "capitulo1":
                                this.requestParams += "&tipo_id=11";
                                break;
                            case "capitulo2":
                                this.requestParams += "&tipo_id=12";
                                break;
                            case "capitulo3":
                                this.requestParams += "&tipo_id=13";
                                break;
                            case "capitulo4":
                                this.requestParams += "&tipo_id=14";
                                break;
                            case "capitulo5":
                                this.requestParams += "&tipo_id=15";
                                break;
                            default:
                                // An unrecognised chapter key sends tipo_id with an empty value.
                                this.requestParams += "&tipo_id=";
                                break;
                        }
                        break;
                    case "user/comprarobjeto":
                        switch (productKey) {
                            case "objeto1":
                                this.requestParams += "&tipo_id=21";
                                break;
                            case "objeto2":
                                this.requestParams += "&tipo_id=22";
                                break;
                            case "objeto3":
                                this.requestParams += "&tipo_id=23";
                                break;
                            case "objeto4":
                                this.requestParams += "&tipo_id=24";
                                break;
                            case "objeto5":
                                this.requestParams += "&tipo_id=25";
                                break;
                            default:
                                this.requestParams += "&tipo_id=";
                                break;
                        }
                        break;
                    default:
                        this.requestParams += "&tipo_id=" + paymentType;
                        break;
                }

                //Parametros de pago
                this.requestParams += "&pago_orderId=" + orderId;
                // Payment fields are joined unencoded, and a null field is written as the text
                // "null" by string concatenation.
                this.requestParams += "&pago_developerPayload=" + developerPayload;
                this.requestParams += "&pago_purchaseToken=" + purchaseToken;

                //Parametros usuario
                this.requestParams += "&email=" + URLEncoder.encode(email, "UTF-8");


                this.requestParams += "&pago_orderId=" + orderId;
                this.requestParams += "&pago_developerPayload=" + developerPayload;
                this.requestParams += "&pago_purchaseToken=" + purchaseToken;
                this.requestParams += "&purchaseTime=" + purchaseTime;


                //Parametros personaje
                this.requestParams += "&capitulo_id=" + chapterId;
                this.requestParams += "&objeto_id=" + itemId;

                //Parametros app
                this.requestParams += "&app_id=" + getString(R.string.app_id);

                String idioma_seleccionado = preferences.getString("idioma_seleccionado", "");
                Log.w("idioma_seleccionado", "idioma_seleccionado " + idioma_seleccionado);
                if(idioma_seleccionado.equals("")) {
                    Locale l = Locale.getDefault();
                    idioma_seleccionado = l.getLanguage();
                }
                // The same empty-language fallback as the initial page POST.
                this.requestParams += "&lang=" + idioma_seleccionado;


                String country = getCountryCode(getApplicationContext());
                // An unknown country is sent as "&country=" with no value.
                this.requestParams += "&country=" + country;

                Log.w("ConexionAPI", "Parameters " + requestParams);

                // The endpoint is a relative path such as "user/pistas", often supplied by the
                // page through the bridge.
                URL url = new URL("https://relatos.example/" + this.endpoint);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connect and read are each capped at five seconds; a timeout is an IOException,
                // which the catch below only logs.
                conn.setReadTimeout(5000 /* milliseconds */);
                conn.setConnectTimeout(5000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                //Data to send in HTTP post
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // writeBytes keeps only the low byte of each char, so the body must stay ASCII;
                // the URL-encoded email already is.
                wr.writeBytes(this.requestParams);
                wr.flush();
                wr.close();

                int response = conn.getResponseCode();
                Log.w("ConexionAPI","responseCode " + String.valueOf(response));

                if (response == HttpURLConnection.HTTP_OK) {

                    InputStream is = conn.getInputStream();
                    Log.w("ConexionAPI","Exito");

                    String str = readStream(is);
                    Log.e("ConexionAPI","Resultado " + str);

                    // The reply must be a JSON object with "success" and "message"; a missing key
                    // throws JSONException, which is logged and leaves message unset.
                    JSONObject jObj = new JSONObject(str);
                    String success = jObj.getString("success");
                    this.message = jObj.getString("message");
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            setProgressVisible(false);
            if(success) {
                characterHandler.post(characterRunnable);

                switch(endpoint) {
                    case "user/monedasextra":
                        Toast.makeText(getApplicationContext(), this.message, Toast.LENGTH_LONG).show();
                        break;
                    case "user/vidasgratis":
                        Toast.makeText(getApplicationContext(), this.message, Toast.LENGTH_LONG).show();
                        break;
                    case "user/pistas":
                        hintsHandler.post(hintsRunnable);
                        break;
                    case "user/interstitial":
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), this.message, Toast.LENGTH_LONG).show();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run()  {
                                reloadHandler.post(reloadRunnable);
                            }
                        }, 1000);

                        break;
                }

                // Blanks the saved purchase so the recovery check in onCreate finds an empty key
                // and endpoint and sends nothing more.
                SharedPreferences.Editor editor =  getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit();
                editor.putString("pagos_orderId", "");
                editor.putString("pagos_developerPayload", "");
                editor.putString("pagos_purchaseToken", "");
                editor.putString("pagos_purchaseTime", "");
                editor.putString("pagos_cuento_id", "");
                editor.putInt("pagos_monedas_personaje_id", 1);
                editor.putInt("pagos_capitulo_id", 487);
                editor.putInt("pagos_objeto_id", 1);
                editor.putString("pagos_clave", "");
                editor.putString("pagos_url_recompensa", "");
                editor.commit();

            } else {
                //Si hay un fallo con la nueva transacción, vuelvo a intentarlo
                switch(endpoint) {
                    case "user/nuevatransaccion":
                        new ServerTask("user/nuevatransaccion").execute();
                        break;
                    case "user/vidasgratis":
                        Toast.makeText(getApplicationContext(), this.message, Toast.LENGTH_LONG).show();
                        break;
                    case "user/interstitial":
                        break;
                }
            }
        }

        @Override
        protected void onCancelled() {
            setProgressVisible(false);
        }
    }

    /**
     * Exposed to page scripts as "JSReceiver", whose calls arrive on a WebView background thread.
     * Each method only sets the activity's fields and posts a runnable, so the ad, billing and
     * WebView calls happen on the main thread.
     */
    public class JsBridge {

        JsBridge(Context context) {}

        @JavascriptInterface
        public void pagomonedas(int tipo, int cuento_id, int monedas_personaje_id) {
            Log.w("PAGO","Tipo: " + String.valueOf(tipo) + " Cuento id: " + String.valueOf(cuento_id));
            paymentStoryId = cuento_id;
            paymentType = tipo;
            coinCharacterId = monedas_personaje_id;
            productKey = "monedas";
            rewardUrl = "user/monedasextra";

            purchaseHandler.post(purchaseRunnable);
        }

        @JavascriptInterface
        public void pago(int tipo, int cuento_id) {
            Log.w("PAGO","Tipo: " + String.valueOf(tipo) + " Cuento id: " + String.valueOf(cuento_id));
            paymentStoryId = cuento_id;
            paymentType = tipo;
            productKey = "quitaranuncios";

            purchaseHandler.post(purchaseRunnable);

        }

        @JavascriptInterface
        public void muestraAnuncio() {
            Log.w("VIDEO","Cargando anuncio de interstitial");
            if(!getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getBoolean("quitaranuncios", false)) {
                interstitialHandler.post(interstitialRunnable);
            }
        }

        @JavascriptInterface
        public void muestraAnuncioVideo(int personaje_id, String urlRecompensa) {
            paymentStoryId = 487;
            characterId = personaje_id;
            rewardUrl = urlRecompensa;
            Log.e("ConexionAPI","url_recompensa " + rewardUrl);
            rewardHandler.post(rewardRunnable);
        }

        @JavascriptInterface
        public void muestraAnuncioVideoVidas(int objeto_id) {
            paymentStoryId = 487;
            characterId = objeto_id;
            rewardHandler.post(rewardRunnable);
            rewardUrl = "user/vidasgratis";
        }

        @JavascriptInterface
        public void redirigeAGooglePlayStore() {
            String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }

        }

        @JavascriptInterface
        public void pagos(int tipo, String clave, String url, String capitulo_id, String objeto_id) {
            int int_capitulo_id = 1;
            if(!capitulo_id.equals("")) {
                int_capitulo_id = Integer.parseInt(capitulo_id);
            }

            int int_objeto_id = 1;
            if(!objeto_id.equals("")) {
                int_objeto_id = Integer.parseInt(objeto_id);
            }

            Log.w("ConexionAPI","Datos que llegan: capitulo_id: " + String.valueOf(int_capitulo_id));
            productKey = clave;
            // tipo fills both character fields, so either ServerTask branch sends it as
            // personaje_id.
            coinCharacterId = tipo;
            characterId = tipo;
            rewardUrl = url;
            chapterId = int_capitulo_id;
            itemId = int_objeto_id;
            paymentStoryId = 487;

            purchaseHandler.post(purchaseRunnable);
        }
    }
}
