/*
 * Robolectric tests of the VPN connect flow against StandInBackend, whose VPN server refuses every
 * login. connect starts the backend and the activity through Host, enters a PIN and taps connect.
 * Host.answerVpnConsent then answers the VPN consent request, and Host.service is read for the
 * connection state and stopped during cleanup. The last two tests check how profiles are kept per
 * address and how byte counts and elapsed times are formatted.
 */
package app.alraRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.alraRen.core.OpenVpnService;
import app.alraRen.core.ProfileManager;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class VpnConnectionTest {
    /**
     * This is the same text as StandInBackend's REFUSAL, which its VPN server sends in reply to
     * every LOGIN.
     */
    private static final String REFUSED = "Authentication failed: PIN not accepted";
    private StandInBackend backend;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Tests that never call connect leave backend and controller null, so they skip cleanup.
     * Otherwise the activity is paused, the VPN stopped and the ports freed for the next test.
     */
    @After
    public void stop() throws IOException {
        if (backend != null) {
            controller.pause();
            Host.service.stopVPN();
            backend.stop();
        }
    }

    private void connect(boolean vpnServer, String pin) throws IOException {
        backend = StandInBackend.start(vpnServer, 3);
        controller = Host.start();
        activity = controller.get();
        ((EditText) activity.findViewById(R.id.txtUserName)).setText(pin);
        activity.findViewById(R.id.buttonLogin).performClick();
    }

    private String info() {
        return ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString();
    }

    private AlertDialog pinDialog() {
        // The result of the wait is ignored, so callers notice a missing dialog only through their
        // own assertions.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void assertDisconnected() {
        assertTrue(Host.runUntil(() -> info().equals("Disconnected"), 10000));
        assertEquals(6, Host.service.getConnectionState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnConCancel).getVisibility());
    }

    @Test
    public void refusedLoginAsksThePinAgainUntilCancelled() throws IOException {
        connect(true, "4711");
        // Before consent is answered, the info text reads "prepared" and the cancel button is
        // already shown.
        assertEquals("prepared", info());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnConCancel).getVisibility());
        Host.answerVpnConsent(true);
        assertTrue(Host.runUntil(() -> info().equals("Authenticating"), 5000));

        AlertDialog dialog = pinDialog();
        // The first login with 4711 was refused, and the server's message was shown as a toast
        // before the PIN dialog appeared.
        assertTrue(ShadowToast.showedToast(REFUSED));
        // The reset makes the next check see only the toast from the retried login.
        ShadowToast.reset();
        ((EditText) shadowOf(dialog).getView()).setText("8080");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast(REFUSED), 10000));
        // The PIN typed into the dialog replaces Application.User for the retry.
        assertEquals("8080", Application.User);

        pinDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertDisconnected();
    }

    @Test
    public void declinedConsentStartsNothing() throws IOException {
        connect(true, "4711");
        Host.answerVpnConsent(false);
        // The looper runs 300 ms so that anything started by mistake would have shown by now.
        Host.runUntil(() -> false, 300);
        assertEquals(6, Host.service.getConnectionState());
        assertEquals("prepared", info());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnConCancel).getVisibility());
    }

    @Test
    public void cancelButtonClosesTheDialogAndStopsTheService() throws IOException {
        connect(true, "4711");
        Host.answerVpnConsent(true);
        AlertDialog dialog = pinDialog();
        activity.findViewById(R.id.btnConCancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel has to stop the service through the application, which shows up as a
        // stopped-service intent.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        assertEquals(6, Host.service.getConnectionState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLogin).getVisibility());
    }

    @Test
    public void unreachableServerShowsTheConnectionError() throws IOException {
        // Without a VPN server, the connection to 14443 is refused. The service's error text,
        // which mentions the refusal, must appear as a toast.
        connect(false, "4711");
        Host.answerVpnConsent(true);
        assertDisconnected();
        assertTrue(ShadowToast.showedToast(Host.service.responseVPNServerString));
        assertTrue(Host.service.responseVPNServerString.contains("refused"));
    }

    @Test
    public void pauseAndResumeRebindAndShowThePendingDialog() throws IOException {
        connect(true, "4711");
        Host.answerVpnConsent(true);
        AlertDialog dialog = pinDialog();
        // Pausing dismisses the dialog and unbinds the service. Resuming has to bind again and
        // show a new dialog for the same pending authentication.
        controller.pause();
        assertFalse(dialog.isShowing());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
        controller.resume();
        AlertDialog again = pinDialog();
        assertTrue(again != dialog && again.isShowing());
        assertEquals("Authenticating", info());

        // A stop that happens while the activity is paused must be seen as a disconnect once it
        // resumes.
        controller.pause();
        Host.service.stopVPN();
        controller.resume();
        assertDisconnected();
    }

    @Test
    public void oneProfileIsKeptPerAddress() throws IOException {
        connect(true, "4711");
        // The first two addresses differ only by a leading space and share one profile. The third
        // is new, which gives 2.
        activity.handleNewVPNEntry("localhost:14443");
        activity.handleNewVPNEntry(" localhost:14443");
        activity.handleNewVPNEntry("localhost:1");
        assertEquals(2, ProfileManager.getProfiles().size());
        // Re-initialising reloads the profiles, and the first UUID must resolve while an unknown
        // UUID gives null.
        ProfileManager.init(RuntimeEnvironment.getApplication());
        assertNotNull(ProfileManager.get(ProfileManager.getProfiles().get(0).getUUID().toString()));
        assertNull(ProfileManager.get("00000000-0000-0000-0000-000000000000"));
    }

    @Test
    public void byteCountsAndElapsedTimeAreReadable() {
        // Traced: 512 stays in bytes; 1536 / 1024 = 1.5, and the rate flag adds /s; 2 * 1024 *
        // 1024 gives 2.0 MB; 65 s elapsed prints as 01:05.
        assertEquals("512 B", OpenVpnService.humanReadableByteCount(512, false));
        assertEquals("1.5 KB/s", OpenVpnService.humanReadableByteCount(1536, true));
        assertEquals("2.0 MB", OpenVpnService.humanReadableByteCount(2 * 1024 * 1024, false));
        assertEquals("01:05", OpenVpnService.formatElapsedTime(System.currentTimeMillis() - 65_000));
    }
}
