/*
 * Provides what a device would provide before MainActivity runs under Robolectric: a device id in
 * secure settings, and an OpenVpnService created directly and registered as the answer to
 * bindService, so VPNConnector gets its LocalBinder. runUntil drives the main looper in real time
 * so background work can finish. answerVpnConsent plays through GrantPermissionsActivity and then
 * delivers the service starts it queued, because Robolectric records startService calls without
 * running them.
 */
package app.alraRen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import app.alraRen.api.GrantPermissionsActivity;
import app.alraRen.core.OpenVpnService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of running the app under Robolectric, as a device would do it: the device id,
 * the VPN service and its binder, the consent dialog's answer and the delivery of started services.
 */
public class Host {
    /**
     * The one instance every bind in this run receives; answerVpnConsent hands it the recorded
     * starts.
     */
    public static OpenVpnService service;

    public static ActivityController<MainActivity> start() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Written before the activity starts, so code that reads ANDROID_ID finds a value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ComponentName name = new ComponentName(app, OpenVpnService.class);
        service = Robolectric.buildService(OpenVpnService.class).create().get();
        // onBind with an intent that has no action returns the LocalBinder, which every bind to
        // OpenVpnService then receives.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, OpenVpnService.class)));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Runs the main looper until the condition holds or the time is up; answers the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // idle runs every main-looper task now due, posts from background threads included,
            // before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                // The condition is checked once more at the timeout, so a success at the last
                // moment still returns true.
                return condition.getAsBoolean();
            }
            try {
                // Sleeps in real time so background threads, such as network calls, can move on
                // between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Opens the consent screen the app started, answers the system's dialog, and hands the service
     * starts to the service.
     */
    public static void answerVpnConsent(boolean consent) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent grant;
        do {
            // skips the phone-state permission request of onCreate
            grant = shadowOf(app).getNextStartedActivity();
        } while (!GrantPermissionsActivity.class.getName().equals(grant.getComponent().getClassName()));
        GrantPermissionsActivity activity = Robolectric.buildActivity(GrantPermissionsActivity.class, grant).create().get();
        // Expects onCreate to have launched the consent intent for a result, as it does whenever
        // prepare returns one.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers the answer to onActivityResult: RESULT_OK starts OpenVpnService with the UUID
        // extra, and a refusal starts nothing.
        shadowOf(activity).receiveResult(dialog, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            // Runs each recorded start on the shared instance, which starts the connection thread.
            service.onStartCommand(start, 0, 1);
        }
    }
}
