/*
 * Runs the app once with billing bound and the story server running, for watching its log rather
 * than for asserting; RelatoActivityTest reuses launch() in every test. launch() registers the
 * billing object as the service for the Play Store's bind intent, then starts whatever activity
 * the manifest names as launcher.
 */
package me.renrinor.unanochecomootracualquiera;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBilling;

import example.relatos.RelatosServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start here (mvn -q test -Dtest=RelatoStart): Robolectric, standing in for the phone,
 * launches the manifest's launcher activity with the Play Store billing stand-in handed over and
 * the story server stand-in running, lets it run for a few seconds and prints its log.
 */
@RunWith(RobolectricTestRunner.class)
public class RelatoStart {

    /** Hands the billing service over for the app's bind intent, as the Play Store would, then launches the app. */
    @SuppressWarnings("unchecked")
    static ActivityController<RelatoActivity> launch(PlayStoreBilling billing) throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        // Action and package must match the intent the app binds with, or the app's bindService
        // gets no service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayStoreBilling.class.getName()), billing);
        // Null if the manifest declares no launcher activity, and the next line then fails.
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<?> activity = Class.forName(launcher.getComponent().getClassName());
        // The cast assumes the launcher is RelatoActivity; setup() takes it through create, start
        // and resume.
        return Robolectric.buildActivity((Class<RelatoActivity>) activity, launcher).setup();
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        application.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit()
                .putString("email", "lector@relatos.example").putString("token", "token-del-lector").commit();
        RelatosServer server = RelatosServer.start();
        try {
            launch(new PlayStoreBilling(application));
            // Thirty rounds of 100 ms of looper time plus 100 ms of real sleep, about three
            // seconds. idleFor runs main-thread posts as they fall due, while the sleep gives the
            // server and the other threads real time.
            for (int i = 0; i < 30; i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
        } finally {
            // Stopping in finally frees port 443 even if the launch fails.
            server.stop();
        }
    }
}
