/*
 * Drives RelatoActivity under Robolectric the way its web page and the Play Store would. Each test
 * seeds preferences and calls launch(), which binds the given PlayStoreBilling and starts the app.
 * It then calls the activity's JSReceiver bridge, its WebViewClient or onActivityResult, and
 * checks the posted form data, started intents, toasts, Ads logs, preferences and what
 * RelatosServer received. AsyncTasks are queued in background instead of running, so after any
 * step that starts one a test must call settle() before reading the server or the task's effects.
 */
package me.renrinor.unanochecomootracualquiera;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.PlayStoreBilling;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import example.relatos.RelatosServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.renrinor.una_noche_como_otra_cualquiera.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RelatoActivityTest.PostedWebView.class)
public class RelatoActivityTest {

    /** Records postUrl, which Robolectric's WebView does not. */
    @Implements(WebView.class)
    public static class PostedWebView extends ShadowWebView {
        /**
         * Null until the activity calls postUrl; postedData turns the body back into text with the
         * platform's default charset, so the form fields can be matched as a string.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
        }
    }

    /**
     * Every AsyncTask started after setUp lands here as a Runnable, in start order, and runs only
     * when settle() drains it, so a test decides when network work happens.
     */
    private final List<Runnable> background = new ArrayList<>();
    private Application application;
    private SharedPreferences preferences;
    private PlayStoreBilling billing;
    private RelatosServer server;
    private ActivityController<RelatoActivity> controller;
    private RelatoActivity activity;
    /**
     * The object the activity registered as JSReceiver; tests call its methods the way the page's
     * JavaScript would. It is null if no interface was added under that name.
     */
    private RelatoActivity.JsBridge page;

    @Before
    public void setUp() throws Exception {
        // Must come before launch(), because launching already starts tasks (the interstitial
        // report, pending payment reports) that would otherwise bypass the queue.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        application = RuntimeEnvironment.getApplication();
        // The activity reads its saved email, token, language and payment keys from this file
        // name; commit() writes at once, so the values are in place before launch.
        preferences = application.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        preferences.edit().putString("email", "lector@relatos.example").putString("token", "t0k3n").commit();
        billing = new PlayStoreBilling(application);
        // Each test starts its own server on port 443, so per-email counts such as "1 en total"
        // start from zero; creating it throws while another server still holds the port.
        server = RelatosServer.start();
    }

    @After
    public void tearDown() {
        // Frees port 443 for the next test's server.
        server.stop();
    }

    private void launch() throws Exception {
        // Binds billing for the Play Store's bind intent and runs the activity up to resumed.
        controller = RelatoStart.launch(billing);
        activity = controller.get();
        page = (RelatoActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("JSReceiver");
        // Runs what launching queued, so the checks made right after launch see the interstitial
        // report, the price log and the restored purchases.
        settle();
    }

    /** Runs the background tasks, one at a time as AsyncTask does, and the main looper until both are idle. */
    private void settle() {
        // Idling first runs main-thread posts that may start tasks. Each task then runs alone,
        // followed by an idle that delivers its result on the main thread, where it may queue
        // another task; the loop stops only when an idle leaves the queue empty.
        shadowOf(getMainLooper()).idle();
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return application.getString(id);
    }

    private String lastScript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private int interstitialsShown() {
        // Counts the lines InterstitialAd.show() logs, one per loaded ad actually shown.
        return (int) ShadowLog.getLogsForTag("Ads").stream().filter(log -> log.msg.startsWith("Interstitial mostrado")).count();
    }

    @Test
    public void openTheStory() throws Exception {
        // The saved language is the one the activity posts as lang.
        preferences.edit().putString("idioma_seleccionado", "fr").commit();
        launch();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("487", preferences.getString("cuento_id", null));
        PostedWebView web = Shadow.extract(activity.webView);
        assertEquals("https://relatos.example/user/app", web.postedUrl);
        // The '@' of the saved email is form-encoded as %40, and password is empty because none is
        // saved. Only the prefix is fixed, so more fields may follow; the first argument prints
        // the whole body on failure.
        assertTrue(web.postedData, web.postedData.startsWith(
                "id_app=1&lang=fr&token=t0k3n&email=lector%40relatos.example&password=&cuento=487"));
        assertNotNull(page);
        // get(0) requires ads initialization to be the first Ads log, ahead of any interstitial.
        assertTrue(ShadowLog.getLogsForTag("Ads").get(0).msg.startsWith("Anuncios iniciados"));
    }

    @Test
    public void withNoSavedLanguageTheStoryAsksInTheDevicesOne() throws Exception {
        launch();

        PostedWebView web = Shadow.extract(activity.webView);
        // The & signs on both sides match the whole field, e.g. &lang=en& on an English device,
        // and not a longer value that starts with the same letters.
        assertTrue(web.postedData, web.postedData.contains("&lang=" + Locale.getDefault().getLanguage() + "&"));
    }

    @Test
    public void moveThroughTheStory() throws Exception {
        launch();
        ShadowWebView web = shadowOf(activity.webView);
        WebViewClient client = web.getWebViewClient();

        // Both URLs are taken over: one on relatos.example is loaded in the same WebView, and any
        // other host is handed to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://relatos.example/capitulo/2"));
        assertEquals("https://relatos.example/capitulo/2", web.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://otra.example/pagina"));
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://otra.example/pagina", other.getDataString());

        client.onPageFinished(activity.webView, "https://relatos.example/capitulo/2");
        // onPageFinished loads a javascript: URL that plays the page's first audio element unless
        // the volumen cookie is off.
        assertTrue(web.getLastLoadedUrl().contains("if(getCookie('volumen') != 'off'){ document.getElementsByTagName('audio')[0].play();"));

        // Pausing pauses the audio through evaluateJavascript; idling first runs anything the
        // pause posted to the main looper.
        controller.pause();
        shadowOf(getMainLooper()).idle();
        assertTrue(lastScript().endsWith("audio.pause();"));
    }

    @Test
    public void pricesAndPurchasesAlreadyMade() throws Exception {
        // Paying before launch leaves both products owned, for the activity to find while
        // launching; the tokens are kept to compare with what it stores.
        String adsToken = new JSONObject(billing.pay("quitaranuncios", "").getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
        String coinsToken = new JSONObject(billing.pay("monedas", "").getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
        launch();

        // This is the stub catalogue's price, logged as "sku -> price".
        assertTrue(ShadowLog.getLogsForTag("PRECIOS").stream().anyMatch(log -> log.msg.equals("monedas -> 0,99 €")));
        assertTrue(preferences.getBoolean("quitaranuncios", false));
        assertEquals(adsToken, preferences.getString("quitaranuncios_token", null));
        // monedas is flagged pending with its token, and the owned list below shows it was
        // consumed, while quitaranuncios is kept.
        assertTrue(preferences.getBoolean("monedaspendientes", false));
        assertEquals(coinsToken, preferences.getString("monedas_token", null));
        assertEquals(List.of("quitaranuncios"),
                billing.getPurchases(3, activity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));

        // With quitaranuncios saved, muestraAnuncio shows nothing. Counting before the call keeps
        // this check independent of whatever launch showed.
        int shown = interstitialsShown();
        page.muestraAnuncio();
        settle();
        assertEquals(shown, interstitialsShown());
    }

    @Test
    public void buyFromTheStory() throws Exception {
        launch();

        // pagos starts the buy screen for the named sku under request code 1001.
        page.pagos(3, "capitulo2", "user/comprarcapitulo", "12", "");
        settle();
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, buy.requestCode);
        assertEquals("capitulo2", buy.intent.getStringExtra("sku"));

        page.pagomonedas(1, 487, 3);
        settle();
        // pagomonedas goes through the same screen with the monedas sku.
        assertEquals("monedas", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("sku"));

        page.pago(1, 487);
        settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void aPaidPurchaseIsSavedAndReported() throws Exception {
        launch();
        page.pagos(3, "capitulo2", "user/comprarcapitulo", "12", "");
        settle();
        // The payload the activity sent is handed back inside the purchase. pay() also makes the
        // stub own capitulo2.
        Intent buyScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent paid = billing.pay("capitulo2", buyScreen.getStringExtra("developerPayload"));
        JSONObject purchase = new JSONObject(paid.getStringExtra("INAPP_PURCHASE_DATA"));

        // receiveResult answers the request the buy intent was started with, so onActivityResult
        // sees 1001 and RESULT_OK.
        shadowOf(activity).receiveResult(buyScreen, Activity.RESULT_OK, paid);
        shadowOf(getMainLooper()).idle();
        // Before any task runs, the thanks toast is shown and the sku and order id are saved.
        // aPendingPaymentIsReportedAgainAtLaunch shows that launch resends reports from these
        // keys.
        assertTrue(ShadowToast.showedToast(text(R.string.muchasgraciasporelpago)));
        assertEquals("capitulo2", preferences.getString("pagos_clave", null));
        assertEquals(purchase.getString("orderId"), preferences.getString("pagos_orderId", null));

        // Runs the report task; tipo_id 12 lies within the 11 to 15 the server accepts for
        // user/comprarcapitulo.
        settle();
        Map<String, String> report = server.received("user/comprarcapitulo");
        assertEquals(purchase.getString("orderId"), report.get("pago_orderId"));
        assertEquals(purchase.getString("purchaseToken"), report.get("pago_purchaseToken"));
        assertEquals(purchase.getString("purchaseTime"), report.get("purchaseTime"));
        assertEquals("12", report.get("tipo_id"));
        assertEquals("12", report.get("capitulo_id"));
        assertEquals("lector@relatos.example", report.get("email"));
        // The server's message is toasted: the grant text plus this email's count, which is 1 on a
        // fresh server.
        assertEquals("Capítulo 12 del cuento 487: 1 en total", ShadowToast.getTextOfLatestToast());
        // On success personaje() is evaluated at once, and location.reload() one second later once
        // idleFor moves the clock; pagos_clave is cleared by then.
        assertEquals("personaje()", lastScript());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("location.reload();", lastScript());
        assertEquals("", preferences.getString("pagos_clave", null));
    }

    @Test
    public void purchaseResultsThatAreNotPaid() throws Exception {
        launch();

        // Request 1001 with purchase data that is not valid JSON counts as a failed payment.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{pagado"));
        assertEquals(text(R.string.errorenelpago), ShadowToast.getTextOfLatestToast());

        // An unknown request code gives the generic error toast.
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent());
        assertEquals(text(R.string.algonohafuncionado), ShadowToast.getTextOfLatestToast());

        int toasts = ShadowToast.shownToastCount();
        // A cancelled buy shows no toast, sends no report and saves no sku; the getString default
        // "" also covers a key that was never written.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, PlayStoreBilling.unpaid());
        settle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("", preferences.getString("pagos_clave", ""));
    }

    /**
     * Sends one report for productKey straight through ServerTask, skipping the purchase flow. It
     * returns the last fields the server recorded for that endpoint.
     */
    private Map<String, String> report(String productKey, String endpoint) {
        activity.productKey = productKey;
        activity.new ServerTask(endpoint).execute();
        settle();
        return server.received(endpoint);
    }

    @Test
    public void eachReportGoesWithItsPaymentType() throws Exception {
        launch();

        // tipo_id follows the sku: capitulo3 gives 13 and objeto5 gives 25, within the server's 11
        // to 15 and 21 to 25, and monedas gives 1.
        assertEquals("13", report("capitulo3", "user/comprarcapitulo").get("tipo_id"));
        assertEquals("25", report("objeto5", "user/comprarobjeto").get("tipo_id"));
        assertEquals("1", report("monedas", "user/monedasextra").get("tipo_id"));
        assertEquals("Monedas extra para el personaje 0: 1 en total", ShadowToast.getTextOfLatestToast());

        // capitulo9 gets no tipo_id, so the field goes out empty and the server's refusal message
        // is toasted.
        assertEquals("", report("capitulo9", "user/comprarcapitulo").get("tipo_id"));
        assertEquals("Falta el tipo de pago (tipo_id) para user/comprarcapitulo", ShadowToast.getTextOfLatestToast());

        // A pistas report shows no toast and runs pistas() in the page.
        int toasts = ShadowToast.shownToastCount();
        report("", "user/pistas");
        assertEquals("pistas();", lastScript());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void rewardedVideo() throws Exception {
        launch();

        // Right after launch the video has not finished its LOAD_MILLIS load, so there is nothing
        // to watch and nothing is reported.
        page.muestraAnuncioVideoVidas(4);
        settle();
        assertEquals(text(R.string.nohayvideosparaver), ShadowToast.getTextOfLatestToast());
        assertNull(server.received("user/vidasgratis"));

        // Advancing the main looper by LOAD_MILLIS fires the delayed load; showing then rewards at
        // once and reports for character 3.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(RewardedVideoAd.LOAD_MILLIS));
        page.muestraAnuncioVideo(3, "user/pistas");
        settle();
        assertEquals("3", server.received("user/pistas").get("personaje_id"));

        // A shown video is spent, so the next one needs another LOAD_MILLIS.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(RewardedVideoAd.LOAD_MILLIS));
        page.muestraAnuncioVideoVidas(4);
        settle();
        assertEquals("4", server.received("user/vidasgratis").get("personaje_id"));
        assertEquals("Vidas gratis: 1 en total", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialAd() throws Exception {
        launch();
        // Launch shows one interstitial and reports it. show() spends the ad, so the second count
        // means the ad was loaded again after the first show.
        assertEquals(1, interstitialsShown());
        assertNotNull(server.received("user/interstitial"));

        page.muestraAnuncio();
        settle();
        assertEquals(2, interstitialsShown());
    }

    @Test
    public void rateTheApp() throws Exception {
        launch();
        String store = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();

        page.redirigeAGooglePlayStore();
        // By default Robolectric records a started intent without checking whether anything
        // resolves it, so the market: URI goes through.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        // A browser is registered only for the web store URL and activity checking is turned on,
        // so the market: intent, which nothing resolves, can no longer be started and the web URL
        // is started instead.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.navegador";
        browser.activityInfo.name = "org.navegador.Navegador";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(store)), browser);
        shadowOf(application).checkActivities(true);
        page.redirigeAGooglePlayStore();
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPendingPaymentIsReportedAgainAtLaunch() throws Exception {
        // Seeds a coin payment left pending: the flag, the order id, the sku, the reward endpoint
        // and the character. Launching resends the report with those values and then clears
        // pagos_clave.
        preferences.edit().putBoolean("monedaspendientes", true).putString("pagos_orderId", "GPA.0000-7")
                .putString("pagos_clave", "monedas").putString("pagos_url_recompensa", "user/monedasextra")
                .putInt("pagos_monedas_personaje_id", 3).commit();
        launch();

        Map<String, String> report = server.received("user/monedasextra");
        assertEquals("GPA.0000-7", report.get("pago_orderId"));
        assertEquals("3", report.get("personaje_id"));
        assertEquals("", preferences.getString("pagos_clave", null));
    }
}
